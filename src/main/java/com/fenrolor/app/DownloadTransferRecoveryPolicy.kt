package com.fenrolor.app

internal object DownloadTransferRecoveryPolicy {
  /**
   * Result order follows first appearance of each downloadUid across groups. Example: (7,null)
   * then (7,2.0) gives (7,2.0); (7,1.0) then (7,2.0) keeps 1.0.
   */
  fun merge(vararg groups: Iterable<DownloadTransferIdentity>): List<DownloadTransferIdentity> {
    val byDownloadUid = linkedMapOf<Int, Double?>()
    groups.forEach { group ->
      group.forEach { identity ->
        if (!byDownloadUid.containsKey(identity.downloadUid) ||
          // A known attempt is kept; an entry without one may still be replaced.
          byDownloadUid[identity.downloadUid] == null
        ) {
          byDownloadUid[identity.downloadUid] = identity.attempt
        }
      }
    }
    return byDownloadUid.map { (downloadUid, attempt) ->
      DownloadTransferIdentity(downloadUid, attempt)
    }
  }
}
