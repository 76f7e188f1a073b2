/* Native checks of the probe screen, called through JNI from dev.briledor.probe.ProbeActivity. */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Puts the target of the link at path into out, or the error text when readlink fails. */
static void link_target(const char *path, char *out, size_t size) {
    ssize_t length = readlink(path, out, size - 1);
    if (length < 0) {
        snprintf(out, size, "%s", strerror(errno));
    } else {
        out[length] = '\0';
    }
}

JNIEXPORT jint JNICALL Java_dev_briledor_probe_ProbeActivity_nativePing(JNIEnv *env, jclass type) {
    return getpid();
}

JNIEXPORT jstring JNICALL Java_dev_briledor_probe_ProbeActivity_nativeReadlinkCheck(JNIEnv *env, jclass type) {
    char exe[PATH_MAX], cwd[PATH_MAX], line[2 * PATH_MAX + 32];
    link_target("/proc/self/exe", exe, sizeof exe);
    link_target("/proc/self/cwd", cwd, sizeof cwd);
    snprintf(line, sizeof line, "READLINK exe=%s cwd=%s", exe, cwd);
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jstring JNICALL Java_dev_briledor_probe_ProbeActivity_nativeAliasCheck(JNIEnv *env, jclass type, jstring sourceDir) {
    const char *source = (*env)->GetStringUTFChars(env, sourceDir, NULL);
    char line[2 * PATH_MAX + 64];
    int fd = open(source, O_RDONLY | O_CLOEXEC);
    if (fd < 0) {
        snprintf(line, sizeof line, "ALIAS error=%s", strerror(errno));
    } else {
        char fdPath[32], target[PATH_MAX];
        struct stat byPath, byFd;
        snprintf(fdPath, sizeof fdPath, "/proc/self/fd/%d", fd);
        link_target(fdPath, target, sizeof target);
        int sameInode = stat(source, &byPath) == 0 && fstat(fd, &byFd) == 0
                && byPath.st_dev == byFd.st_dev && byPath.st_ino == byFd.st_ino;
        snprintf(line, sizeof line, "ALIAS fdPath=%s samePath=%s sameInode=%s", target,
                strcmp(target, source) == 0 ? "true" : "false", sameInode ? "true" : "false");
        close(fd);
    }
    (*env)->ReleaseStringUTFChars(env, sourceDir, source);
    return (*env)->NewStringUTF(env, line);
}
