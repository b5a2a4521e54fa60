// Stand-in for FFmpegKit's StatisticsCallback: FFmpegKit is not available here; statistics are
// never reported, so the type only fills executeAsync's parameter.
package com.arthenica.ffmpegkit

interface StatisticsCallback
