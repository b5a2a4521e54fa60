// Stand-in for FFmpegKit's ReturnCode: FFmpegKit is not available here.
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == SUCCESS

        @JvmStatic
        fun isCancel(returnCode: ReturnCode?): Boolean = returnCode?.value == CANCEL
    }
}
