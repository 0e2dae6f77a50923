// Stand-in for the firebase_messaging plugin's service: a plain FirebaseMessagingService (the
// plugin would hand messages and tokens on to Dart, which does not run here).
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
}
