/* Stand-in for the native library appstudio-jni that SearchDatabaseHelper loads (its source is not
 * served): it reports that no ranking function is available (-1), so search results
 * come back without ranking order. */
#include <jni.h>

JNIEXPORT jlong JNICALL
Java_com_bririlin_appstudio_db_SearchDatabaseHelper_getAppStudioRankFunctionPointer(JNIEnv *env, jobject self)
{
    return -1;
}
