/*
 * Stand-in for the C++ side of a Cocos2d-x game (its native library, libcocos2dcpp.so, which the
 * engine loads): the SDK hands the game each recorder state through the native method
 * cn.milalia.recorder.Cocos2DRecorder.onStateChange(listenerId, state), which the game's library
 * exports. This one keeps what it received; org.cocos2dx.cpp.GameNative.receivedStates() reads it.
 */
#include <jni.h>
#include <pthread.h>

#define MAX_STATES 1024

static jint received[MAX_STATES * 2];
static int count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Cocos2DRecorder_onStateChange(JNIEnv *env, jobject recorder,
		jint listenerId, jint state) {
	pthread_mutex_lock(&lock);
	if (count < MAX_STATES) {
		received[2 * count] = listenerId;
		received[2 * count + 1] = state;
		count++;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jintArray JNICALL Java_org_cocos2dx_cpp_GameNative_receivedStates(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	jintArray states = (*env)->NewIntArray(env, count * 2);
	if (states != NULL) {
		(*env)->SetIntArrayRegion(env, states, 0, count * 2, received);
	}
	pthread_mutex_unlock(&lock);
	return states;
}
