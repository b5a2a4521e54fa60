PRAGMA journal_mode = WAL;

CREATE TABLE IF NOT EXISTS downloads (
    downloadUid TEXT PRIMARY KEY NOT NULL,
    executionOwner TEXT NOT NULL DEFAULT 'js',
    status TEXT NOT NULL,
    nativeAttempt INTEGER NOT NULL DEFAULT 0,
    nativeStopReason TEXT DEFAULT '',
    nativeUpdatedAt INTEGER NOT NULL DEFAULT 0,
    isPaused INTEGER NOT NULL DEFAULT 0,
    isCompleted INTEGER NOT NULL DEFAULT 0,
    actionType TEXT DEFAULT '',
    fileType TEXT DEFAULT '',
    urls TEXT NOT NULL DEFAULT '[]',
    fileName TEXT DEFAULT '',
    fileThumbnail TEXT DEFAULT '',
    fileSource TEXT DEFAULT '',
    fileExt TEXT DEFAULT '',
    destinationKind TEXT DEFAULT '',
    destinationVolumeName TEXT DEFAULT '',
    destinationTreeUri TEXT DEFAULT '',
    destinationRelativeFolder TEXT DEFAULT '',
    destinationDisplayName TEXT DEFAULT '',
    destinationUri TEXT DEFAULT '',
    mediaStoreUri TEXT DEFAULT '',
    publicationState TEXT DEFAULT '',
    destinationErrorCode TEXT DEFAULT '',
    filePath TEXT DEFAULT '',
    progress INTEGER DEFAULT 0,
    receivedBytes INTEGER DEFAULT 0,
    totalBytes INTEGER DEFAULT 0,
    downloadSpeed INTEGER DEFAULT 0,
    failureReason TEXT DEFAULT '',
    failureStatusCode INTEGER NOT NULL DEFAULT 0,
    autoRetryCount INTEGER NOT NULL DEFAULT 0,
    autoRetryNextAt INTEGER NOT NULL DEFAULT 0,
    createdAt INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS download_history (
    historyId TEXT PRIMARY KEY NOT NULL,
    downloadUid TEXT,
    subKind TEXT,
    title TEXT,
    thumbnail TEXT,
    status TEXT,
    failureReason TEXT,
    url TEXT,
    fileExt TEXT,
    filePath TEXT,
    destinationUri TEXT,
    destinationDisplayName TEXT,
    totalBytes INTEGER DEFAULT 0,
    createdAt INTEGER DEFAULT 0
);

PRAGMA user_version = 9;
