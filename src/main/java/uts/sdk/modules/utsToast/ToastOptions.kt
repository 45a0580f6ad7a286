package uts.sdk.modules.utsToast

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// Toast 的 ToastOptions 定义
open class ToastOptions(
	// 最终输出显示的 message
	@JsonNotNull
    var message: String
): UTSObject()
