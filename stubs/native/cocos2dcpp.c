/* Stand-in for the game's native library "cocos2dcpp" (the game's C++ code is not part of this
 * project). The engine stand-in loads it by the manifest's android.app.lib_name. */
#include <jni.h>
