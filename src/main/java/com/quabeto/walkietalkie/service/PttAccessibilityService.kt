/*
 * Maps the volume-up key to push-to-talk. onServiceConnected reports the service as enabled and
 * requests key filtering. onKeyEvent decides on each initial press whether to consume the key, and
 * the intercepting field carries that decision through auto-repeats to the matching release, which
 * triggers lockPttKeyRelease. onDestroy reports the service as disabled and clears the field.
 */
package com.quabeto.walkietalkie.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * 「锁屏按住 PTT」辅助功能方案：
 * 捕获音量+ 键，按住即按下 PTT 键、松开即释放，走 PttService.lockPttKeyPress/Release 通路。
 * 仅在锁屏 PTT 可用且界面不可见（isLockPttAvailable && !isUiVisible）时于按下时拦截；
 * 起于拦截的按键，其抬起也一并吞掉。其余情形一律放行（返回 false，系统原样处理音量）。
 * 由 AboutActivity 引导用户在系统无障碍设置里开启。
 */
class PttAccessibilityService : AccessibilityService() {

    // 当前按下的音量+ 是否被拦截；抬起时据此决定是否吞键
    private var intercepting = false

    override fun onServiceConnected() {
        PttService.setAccessibilityPttEnabled(true)
        val info = AccessibilityServiceInfo().apply {
            // 请求按键过滤，才能收到 onKeyEvent
            flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            // Zero delay, so events are delivered without batching.
            notificationTimeout = 0
        }
        serviceInfo = info
    }

    // 不处理内容事件
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Any other key is passed through untouched and gets no timestamp.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP) return false

        // 所有音量+ 键事件都记录时间（即使后续放行）
        PttService.setA11yLastKeyAtMs(System.currentTimeMillis())

        if (event.action == KeyEvent.ACTION_DOWN) {
            // 按住时的自动重复按下沿用首次按下的决定
            if (event.repeatCount > 0) return intercepting
            intercepting = PttService.isLockPttAvailable() && !PttService.isUiVisible()
            if (intercepting) {
                PttService.lockPttKeyPress()
            }
            return intercepting
        } else if (event.action == KeyEvent.ACTION_UP) {
            val wasIntercepting = intercepting
            // Cleared before the release call so the next press starts fresh; an UP with no
            // intercepted DOWN is passed to the system.
            intercepting = false
            if (wasIntercepting) {
                PttService.lockPttKeyRelease()
            }
            return wasIntercepting
        }
        // Any other action, such as ACTION_MULTIPLE, is left to the system.
        return false
    }

    override fun onDestroy() {
        PttService.setAccessibilityPttEnabled(false)
        intercepting = false
        super.onDestroy()
    }
}
