package com.fenrolor.app

fun deleteContentAsset(
  isDocument: Boolean,
  deleteDocument: () -> Boolean,
  deleteContent: () -> Boolean
): Boolean = if (isDocument) deleteDocument() else deleteContent()
