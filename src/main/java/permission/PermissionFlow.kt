package permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 권한 상태 조회 및 요청 흐름 (알림, 위치, 배터리 최적화, 데이터 절약)
 * 요청은 단계별로 진행되며, 권한 요청은 handlePermissionResult, 설정 화면 단계는 돌아온 뒤 refresh로 다음 단계로 넘어간다.
 * 콜백은 흐름이 끝난 뒤의 상태 맵(getStatus)을 받는다.
 */
class PermissionFlow(private val activity: Activity) {

    private enum class Step(val requestCode: Int) {
        NOTIFICATION(7101), LOCATION(7102), BACKGROUND_LOCATION(7103), BATTERY(0), DATA_SAVER(0)
    }

    private val steps = ArrayDeque<Step>()
    private var waiting: Step? = null
    private var onDone: ((Map<String, Any>) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null

    /** 권한 요청 결과나 설정 화면에서 돌아오기를 기다리는 단계가 있는지 */
    fun isPending(): Boolean = waiting != null

    /**
     * notification: granted/denied, location: none/whenInUse/always,
     * battery: unrestricted/optimized, dataSaver: whitelisted/unrestricted/restricted
     */
    fun getStatus(): Map<String, Any> = mapOf(
        "notification" to notificationStatus(),
        "location" to locationStatus(),
        "battery" to batteryStatus(),
        "dataSaver" to dataSaverStatus(),
    )

    /** 알림 권한 요청 */
    fun requestNotification(cb: (Map<String, Any>) -> Unit) {
        start(listOf(Step.NOTIFICATION), cb, null)
    }

    /** 위치(사용 중 → 항상), 배터리 최적화 예외, 데이터 절약 예외 순서로 요청 */
    fun requestLocationSuite(cb: (Map<String, Any>) -> Unit) {
        start(listOf(Step.LOCATION, Step.BACKGROUND_LOCATION, Step.BATTERY, Step.DATA_SAVER), cb, null)
    }

    /** 모든 단계를 점검하고 허용되지 않은 것을 요청, 실패는 onError로 */
    fun checkAndRequest(cb: (Map<String, Any>) -> Unit, onError: (Throwable) -> Unit) {
        start(Step.values().toList(), cb, onError)
    }

    /** 흐름 종료: 진행 중인 흐름과 cb에 최종 상태 전달 */
    fun complete(cb: (Map<String, Any>) -> Unit) {
        val done = onDone
        reset()
        val status = getStatus()
        done?.invoke(status)
        cb(status)
    }

    /** Activity.onRequestPermissionsResult 에서 전달 */
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val step = waiting ?: return
        if (step.requestCode == 0 || step.requestCode != requestCode) return
        waiting = null
        next()
    }

    /** 설정 화면에서 돌아온 뒤(onResume) 다음 단계 진행 */
    fun refresh() {
        val step = waiting ?: return
        if (step.requestCode != 0) return
        waiting = null
        next()
    }

    private fun start(list: List<Step>, cb: (Map<String, Any>) -> Unit, error: ((Throwable) -> Unit)?) {
        reset()
        steps.addAll(list)
        onDone = cb
        onError = error
        next()
    }

    private fun reset() {
        steps.clear()
        waiting = null
        onDone = null
        onError = null
    }

    private fun next() {
        try {
            while (true) {
                val step = steps.removeFirstOrNull() ?: break
                if (begin(step)) {
                    waiting = step
                    return
                }
            }
        } catch (e: Exception) {
            val error = onError ?: throw e
            reset()
            error(e)
            return
        }
        val done = onDone
        reset()
        done?.invoke(getStatus())
    }

    /** 단계 시작: 요청하거나 설정 화면을 열었으면 true(결과 대기) */
    private fun begin(step: Step): Boolean = when (step) {
        Step.NOTIFICATION ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationStatus() != "granted") {
                request(step, Manifest.permission.POST_NOTIFICATIONS)
            } else false
        Step.LOCATION ->
            if (locationStatus() == "none") {
                request(step, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            } else false
        // Background location can only be asked once while-in-use location is held.
        Step.BACKGROUND_LOCATION ->
            if (locationStatus() == "whenInUse") {
                request(step, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else false
        Step.BATTERY ->
            if (batteryStatus() != "unrestricted") {
                openSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            } else false
        Step.DATA_SAVER ->
            if (dataSaverStatus() == "restricted") {
                openSettings(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
            } else false
    }

    private fun request(step: Step, vararg permissions: String): Boolean {
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), step.requestCode)
        return true
    }

    private fun openSettings(action: String): Boolean {
        activity.startActivity(Intent(action, Uri.parse("package:" + activity.packageName)))
        return true
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun notificationStatus(): String {
        // POST_NOTIFICATIONS is a runtime permission from API 33; before that the app-wide switch decides.
        val on = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }
        return if (on) "granted" else "denied"
    }

    private fun locationStatus(): String = when {
        // Geofences need precise location, so approximate alone counts as none.
        !granted(Manifest.permission.ACCESS_FINE_LOCATION) -> "none"
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> "always"
        else -> "whenInUse"
    }

    private fun batteryStatus(): String {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (pm.isIgnoringBatteryOptimizations(activity.packageName)) "unrestricted" else "optimized"
    }

    private fun dataSaverStatus(): String {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return when (cm.restrictBackgroundStatus) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "whitelisted"
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "unrestricted"
            else -> "restricted"
        }
    }
}
