// Stand-in for the push SDK core's lib.push.core.PushEventListener: the marker interface the SDK's
// receivers and services implement (no members are called).
package lib.push.core;

public interface PushEventListener {
}
