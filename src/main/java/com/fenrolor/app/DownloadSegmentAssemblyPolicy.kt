/*
 * Splits an ordered unit list into groups of one track's media paths, each paired with the init
 * path that last came before them.
 */
package com.fenrolor.app

object DownloadSegmentAssemblyPolicy {
    fun groups(units: List<DownloadTransferUnit>, track: String): List<DownloadSegmentGroup> {
        val groups = mutableListOf<DownloadSegmentGroup>()
        var init: String? = null
        val media = mutableListOf<String>()

        fun flush() {
            // An init followed by another init with no media between yields no group, and media
            // before any init gets a null initPath.
            if (media.isEmpty()) return
            groups += DownloadSegmentGroup(init, media.toList())
            media.clear()
        }

        for (unit in units) {
            if (unit.type == "init" && unit.fileUid.startsWith("${track}_init")) {
                flush()
                init = unit.outputPath
            } else if (unit.type == track) {
                media += unit.outputPath
            }
        }
        flush()
        return groups
    }
}
