/*
 * Robolectric tests run the push SDK's MQTT client against a real local broker, started once for
 * the class. Before each test "mqtt_server_uri" points at the broker and consent is on; each test
 * sets its own "app_user_id", which is also the topic its messages are published to. Messages are
 * published retained before the connection starts, so they arrive when it subscribes.
 * notifications lists what was shown, received counts MSGRECVD broadcasts, and await polls with
 * the main looper idled. After each test the shared connection is disconnected.
 */
package com.valtarel.sdk.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.valtarel.sdk.push.mqtt.MQTTConnectionManager;
import com.valtarel.sdk.push.mqtt.MQTTService;
import com.valtarel.sdk.push.mqtt.RestartReceiver;

import lib.push.core.common.util.PreferenceUtil;
import lib.push.core.database.MessageDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Push over MQTT from a local mosquitto, through MQTTService or RestartReceiver, to PushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {
    private static MosquittoBroker broker;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new MosquittoBroker();
    }

    @AfterClass
    public static void stopBroker() {
        broker.close();
    }

    @Before
    public void pointAtBroker() {
        PreferenceUtil.put(app, "mqtt_server_uri", broker.uri());
        PreferenceUtil.put(app, "noti_flag", "Y");
    }

    @After
    public void disconnect() {
        // The connection manager is a singleton, so without this the next test would start on the
        // previous test's connection.
        MQTTConnectionManager.getInstance().getConnection().disconnect();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Counts each message the connection handed on, whether it was shown or not.
     */
    private long received() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "org.mosquitto.android.mqtt.MSGRECVD".equals(i.getAction())).count();
    }

    /**
     * Polls up to 200 times 50 ms apart, about 10 s; the extra 100 ms and idle afterwards let work
     * that follows the condition, such as a second notification, appear before the assertions.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    private String title(int index) {
        return notifications().get(index).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void messageForTheUserIsShownAndStoredOnceAndItsRepeatShowsNothing() throws Exception {
        PreferenceUtil.put(app, "app_user_id", "user-1");
        String message = "{\"i\":\"m1\",\"notiTitle\":\"탑승 안내\",\"t\":\"T\",\"notiMsg\":\"게이트가 5번으로 변경되었습니다\"}";
        // The topic is the user id; retained so the message reaches the client that subscribes
        // afterwards.
        broker.publish("user-1", message, true);

        // The service is started with intentAction "MQTT.START", flags 0 and start id 1.
        Robolectric.buildService(MQTTService.class, new Intent().putExtra("intentAction", "MQTT.START"))
                .create().startCommand(0, 1);
        await(() -> !notifications().isEmpty());

        assertEquals(1, notifications().size());
        assertEquals("탑승 안내", title(0));
        assertEquals("게이트가 5번으로 변경되었습니다",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(MessageDatabase.getInstance(app).selectMessage("m1"));
        assertTrue(ShadowLog.getLogsForTag("cyvovo").stream()
                .anyMatch(l -> l.msg.startsWith("NotificationEvent = PushMessage{msgId=m1")));

        // The same message, same id m1, is sent again unretained: it arrives, so received reaches
        // 2, but its id is already stored and no second notification is shown.
        broker.publish("user-1", message, false);
        await(() -> received() == 2);
        assertEquals(2, received());
        assertEquals(1, notifications().size());
    }

    @Test
    public void messageWithoutItsFourFieldsForceStartsTheConnection() throws Exception {
        PreferenceUtil.put(app, "app_user_id", "user-2");
        broker.publish("user-2", "{\"i\":\"m2\",\"notiTitle\":\"공지\",\"t\":\"T\",\"notiMsg\":\"새 소식\"}", true);

        // A message carrying only "i", without notiTitle, t and notiMsg, is delivered while no
        // connection exists.
        app.sendBroadcast(new Intent(app, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", "{\"i\":\"m0\"}"));
        shadowOf(getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast shows the receiver answered with MQTT.FORCE_START to RestartReceiver.
        Intent restart = sent.get(sent.size() - 1);
        assertEquals(RestartReceiver.class.getName(), restart.getComponent().getClassName());
        assertEquals("MQTT.FORCE_START", restart.getAction());

        // The forced start connects, and the retained message for user-2 is then shown.
        await(() -> !notifications().isEmpty());
        assertEquals("공지", title(0));
    }

    @Test
    public void twoStartsWithTheScreenOffHoldNoWakeLockAfterTheRelease() {
        PreferenceUtil.put(app, "app_user_id", "user-3");
        // With the screen reported off, the service takes a wake lock on start.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class,
                new Intent().putExtra("intentAction", "MQTT.START")).create().startCommand(0, 1);
        // The first lock is kept because the second start may create a new one, which
        // getLatestWakeLock would then return.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        // Thirty seconds of main looper time let any release posted with a delay run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Neither lock may stay held: a second start must not leave the first one behind.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
