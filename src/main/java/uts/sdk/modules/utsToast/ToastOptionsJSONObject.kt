package uts.sdk.modules.utsToast

import io.dcloud.uts.UTSJSONObject

// 从 JS 传入的 Toast 参数定义
open class ToastOptionsJSONObject: UTSJSONObject() {
    // 最终输出显示的 message
    lateinit var message: String
}
