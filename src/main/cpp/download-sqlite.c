#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>

// JNI side of com.fenrolor.app.DownloadSqlite: one sqlite3 connection per handle. Strings cross
// as UTF-16 with explicit lengths, so embedded NUL and surrogate pairs survive both ways.

static const jchar EMPTY[1] = {0};

static void throwException(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (cls == NULL) return;
    }
    (*env)->ThrowNew(env, cls, message);
    (*env)->DeleteLocalRef(env, cls);
}

static void throwSqlite(JNIEnv *env, const char *message) {
    throwException(env, "android/database/sqlite/SQLiteException", message);
}

// Formats the connection's current error, to be thrown once the statement is finalized.
static void formatError(sqlite3 *db, int rc, char *buffer, size_t size) {
    snprintf(buffer, size, "%s (code %d)", db != NULL ? sqlite3_errmsg(db) : sqlite3_errstr(rc), rc);
}

static sqlite3_stmt *prepare(JNIEnv *env, sqlite3 *db, jstring sql) {
    const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
    if (chars == NULL) return NULL;
    jsize length = (*env)->GetStringLength(env, sql);
    sqlite3_stmt *stmt = NULL;
    int rc = sqlite3_prepare16_v2(db, chars, (int) (length * sizeof(jchar)), &stmt, NULL);
    (*env)->ReleaseStringChars(env, sql, chars);
    if (rc != SQLITE_OK) {
        char message[512];
        formatError(db, rc, message, sizeof(message));
        sqlite3_finalize(stmt);
        throwSqlite(env, message);
        return NULL;
    }
    if (stmt == NULL) {
        throwSqlite(env, "Empty SQL statement");
        return NULL;
    }
    return stmt;
}

static int isInstance(JNIEnv *env, jobject value, const char *className) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) return -1;
    jboolean result = (*env)->IsInstanceOf(env, value, cls);
    (*env)->DeleteLocalRef(env, cls);
    return result ? 1 : 0;
}

static jvalue callValue(JNIEnv *env, jobject value, const char *className, const char *method,
                        const char *signature, char kind) {
    jvalue result;
    result.j = 0;
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) return result;
    jmethodID id = (*env)->GetMethodID(env, cls, method, signature);
    (*env)->DeleteLocalRef(env, cls);
    if (id == NULL) return result;
    if (kind == 'J') result.j = (*env)->CallLongMethod(env, value, id);
    else if (kind == 'D') result.d = (*env)->CallDoubleMethod(env, value, id);
    else result.z = (*env)->CallBooleanMethod(env, value, id);
    return result;
}

// Binds one argument at the 1-based index; returns 0 with a Java exception pending on failure.
static int bindValue(JNIEnv *env, sqlite3 *db, sqlite3_stmt *stmt, int index, jobject value) {
    int rc;
    int match;
    if (value == NULL) {
        rc = sqlite3_bind_null(stmt, index);
    } else if ((match = isInstance(env, value, "java/lang/String")) != 0) {
        if (match < 0) return 0;
        jstring text = (jstring) value;
        const jchar *chars = (*env)->GetStringChars(env, text, NULL);
        if (chars == NULL) return 0;
        jsize length = (*env)->GetStringLength(env, text);
        rc = sqlite3_bind_text16(stmt, index, chars, (int) (length * sizeof(jchar)), SQLITE_TRANSIENT);
        (*env)->ReleaseStringChars(env, text, chars);
    } else if ((match = isInstance(env, value, "java/lang/Double")) != 0 ||
               (match = isInstance(env, value, "java/lang/Float")) != 0) {
        if (match < 0) return 0;
        jvalue number = callValue(env, value, "java/lang/Number", "doubleValue", "()D", 'D');
        if ((*env)->ExceptionCheck(env)) return 0;
        rc = sqlite3_bind_double(stmt, index, number.d);
    } else if ((match = isInstance(env, value, "java/lang/Number")) != 0) {
        // Integer, Long, Short and Byte all bind as int64.
        if (match < 0) return 0;
        jvalue number = callValue(env, value, "java/lang/Number", "longValue", "()J", 'J');
        if ((*env)->ExceptionCheck(env)) return 0;
        rc = sqlite3_bind_int64(stmt, index, (sqlite3_int64) number.j);
    } else if ((match = isInstance(env, value, "java/lang/Boolean")) != 0) {
        if (match < 0) return 0;
        jvalue flag = callValue(env, value, "java/lang/Boolean", "booleanValue", "()Z", 'Z');
        if ((*env)->ExceptionCheck(env)) return 0;
        rc = sqlite3_bind_int64(stmt, index, flag.z ? 1 : 0);
    } else if ((match = isInstance(env, value, "[B")) != 0) {
        if (match < 0) return 0;
        jbyteArray array = (jbyteArray) value;
        jsize length = (*env)->GetArrayLength(env, array);
        jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
        if (bytes == NULL) return 0;
        rc = sqlite3_bind_blob(stmt, index, bytes, length, SQLITE_TRANSIENT);
        (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    } else {
        throwException(env, "java/lang/IllegalArgumentException", "Unsupported SQLite argument type");
        return 0;
    }
    if (rc != SQLITE_OK) {
        char message[512];
        formatError(db, rc, message, sizeof(message));
        throwSqlite(env, message);
        return 0;
    }
    return 1;
}

static int bindAll(JNIEnv *env, sqlite3 *db, sqlite3_stmt *stmt, jobjectArray args) {
    jsize count = args != NULL ? (*env)->GetArrayLength(env, args) : 0;
    if (count != sqlite3_bind_parameter_count(stmt)) {
        char message[128];
        snprintf(message, sizeof(message), "Expected %d SQLite arguments, got %d",
                 sqlite3_bind_parameter_count(stmt), (int) count);
        throwException(env, "java/lang/IllegalArgumentException", message);
        return 0;
    }
    for (jsize i = 0; i < count; i++) {
        jobject value = (*env)->GetObjectArrayElement(env, args, i);
        if ((*env)->ExceptionCheck(env)) return 0;
        int ok = bindValue(env, db, stmt, (int) i + 1, value);
        if (value != NULL) (*env)->DeleteLocalRef(env, value);
        if (!ok) return 0;
    }
    return 1;
}

JNIEXPORT jlong JNICALL
Java_com_fenrolor_app_DownloadSqlite_openNative(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    const char *cPath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cPath == NULL) return 0;
    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(cPath, &db, SQLITE_OPEN_READWRITE, NULL);
    (*env)->ReleaseStringUTFChars(env, path, cPath);
    if (rc == SQLITE_OK) rc = sqlite3_busy_timeout(db, 5000);
    if (rc != SQLITE_OK) {
        char message[512];
        formatError(db, rc, message, sizeof(message));
        sqlite3_close_v2(db);
        throwSqlite(env, message);
        return 0;
    }
    return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL
Java_com_fenrolor_app_DownloadSqlite_closeNative(JNIEnv *env, jobject thiz, jlong handle) {
    (void) env;
    (void) thiz;
    sqlite3_close_v2((sqlite3 *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL
Java_com_fenrolor_app_DownloadSqlite_executeNative(JNIEnv *env, jobject thiz, jlong handle,
                                                   jstring sql, jobjectArray args) {
    (void) thiz;
    sqlite3 *db = (sqlite3 *) (intptr_t) handle;
    sqlite3_stmt *stmt = prepare(env, db, sql);
    if (stmt == NULL) return 0;
    if (!bindAll(env, db, stmt, args)) {
        sqlite3_finalize(stmt);
        return 0;
    }
    int rc;
    // Rows a statement may return (e.g. a PRAGMA) are stepped over.
    while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
    }
    if (rc != SQLITE_DONE) {
        char message[512];
        formatError(db, rc, message, sizeof(message));
        sqlite3_finalize(stmt);
        throwSqlite(env, message);
        return 0;
    }
    sqlite3_finalize(stmt);
    return (jint) sqlite3_changes(db);
}

// Returns a new local reference for column i of the current row, or NULL for SQL NULL; a pending
// Java exception tells a failure apart.
static jobject columnValue(JNIEnv *env, sqlite3_stmt *stmt, int i, jclass longClass,
                           jmethodID longValueOf, jclass doubleClass, jmethodID doubleValueOf) {
    switch (sqlite3_column_type(stmt, i)) {
        case SQLITE_INTEGER:
            return (*env)->CallStaticObjectMethod(env, longClass, longValueOf,
                                                  (jlong) sqlite3_column_int64(stmt, i));
        case SQLITE_FLOAT:
            return (*env)->CallStaticObjectMethod(env, doubleClass, doubleValueOf,
                                                  (jdouble) sqlite3_column_double(stmt, i));
        case SQLITE_TEXT: {
            const jchar *chars = (const jchar *) sqlite3_column_text16(stmt, i);
            jsize length = (jsize) (sqlite3_column_bytes16(stmt, i) / sizeof(jchar));
            if (chars == NULL) return (*env)->NewString(env, EMPTY, 0);
            return (*env)->NewString(env, chars, length);
        }
        case SQLITE_BLOB: {
            const void *bytes = sqlite3_column_blob(stmt, i);
            jsize length = (jsize) sqlite3_column_bytes(stmt, i);
            jbyteArray array = (*env)->NewByteArray(env, length);
            if (array != NULL && length > 0) {
                (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
            }
            return array;
        }
        default:
            return NULL;
    }
}

JNIEXPORT jobject JNICALL
Java_com_fenrolor_app_DownloadSqlite_queryNative(JNIEnv *env, jobject thiz, jlong handle,
                                                 jstring sql, jobjectArray args) {
    (void) thiz;
    sqlite3 *db = (sqlite3 *) (intptr_t) handle;
    jclass cursorClass = (*env)->FindClass(env, "android/database/MatrixCursor");
    if (cursorClass == NULL) return NULL;
    jmethodID cursorInit = (*env)->GetMethodID(env, cursorClass, "<init>", "([Ljava/lang/String;)V");
    jmethodID addRow = (*env)->GetMethodID(env, cursorClass, "addRow", "([Ljava/lang/Object;)V");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jclass longClass = (*env)->FindClass(env, "java/lang/Long");
    jclass doubleClass = (*env)->FindClass(env, "java/lang/Double");
    jmethodID longValueOf = longClass == NULL ? NULL :
        (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    jmethodID doubleValueOf = doubleClass == NULL ? NULL :
        (*env)->GetStaticMethodID(env, doubleClass, "valueOf", "(D)Ljava/lang/Double;");
    jobject cursor = NULL;
    sqlite3_stmt *stmt = NULL;
    jobjectArray names = NULL;
    int columns = 0;
    int rc = SQLITE_DONE;
    if ((*env)->ExceptionCheck(env)) goto done;

    stmt = prepare(env, db, sql);
    if (stmt == NULL) goto done;
    if (!bindAll(env, db, stmt, args)) goto done;

    // Column names come from the prepared statement, so empty results keep them too.
    columns = sqlite3_column_count(stmt);
    names = (*env)->NewObjectArray(env, columns, stringClass, NULL);
    if (names == NULL) goto done;
    for (int i = 0; i < columns; i++) {
        const jchar *name = (const jchar *) sqlite3_column_name16(stmt, i);
        jsize length = 0;
        if (name != NULL) while (name[length] != 0) length++;
        jstring value = (*env)->NewString(env, name != NULL ? name : EMPTY, length);
        if (value == NULL) break;
        (*env)->SetObjectArrayElement(env, names, i, value);
        (*env)->DeleteLocalRef(env, value);
    }
    if (!(*env)->ExceptionCheck(env)) cursor = (*env)->NewObject(env, cursorClass, cursorInit, names);
    (*env)->DeleteLocalRef(env, names);
    if (cursor == NULL) goto done;

    while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
        jobjectArray row = (*env)->NewObjectArray(env, columns, objectClass, NULL);
        if (row == NULL) break;
        for (int i = 0; i < columns; i++) {
            jobject value = columnValue(env, stmt, i, longClass, longValueOf, doubleClass, doubleValueOf);
            if ((*env)->ExceptionCheck(env)) break;
            if (value != NULL) {
                (*env)->SetObjectArrayElement(env, row, i, value);
                (*env)->DeleteLocalRef(env, value);
            }
        }
        if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, cursor, addRow, row);
        (*env)->DeleteLocalRef(env, row);
        if ((*env)->ExceptionCheck(env)) break;
    }
    if (!(*env)->ExceptionCheck(env) && rc != SQLITE_DONE) {
        char message[512];
        formatError(db, rc, message, sizeof(message));
        sqlite3_finalize(stmt);
        stmt = NULL;
        throwSqlite(env, message);
    }

done:
    sqlite3_finalize(stmt);
    if ((*env)->ExceptionCheck(env) && cursor != NULL) {
        (*env)->DeleteLocalRef(env, cursor);
        cursor = NULL;
    }
    (*env)->DeleteLocalRef(env, cursorClass);
    if (stringClass != NULL) (*env)->DeleteLocalRef(env, stringClass);
    if (objectClass != NULL) (*env)->DeleteLocalRef(env, objectClass);
    if (longClass != NULL) (*env)->DeleteLocalRef(env, longClass);
    if (doubleClass != NULL) (*env)->DeleteLocalRef(env, doubleClass);
    return cursor;
}
