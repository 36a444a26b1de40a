/*
 * Locates the directory of the running code and reads and raises POSIX file permissions. The
 * path-based updatePermissions overloads look up a PosixFileAttributeView, return quietly when the
 * file system offers none, and end in the view-based overload. The recursive variant only raises
 * permissions, compares them through convertIntValue's octal-style numbers, and can walk up
 * through parent directories. IOExceptions are logged, not thrown.
 */
package com.huawei.hpc.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * The code source location is a classes directory, which is returned as is, or an archive
     * file, whose parent directory is returned. Any exception leaves the result as an empty
     * string.
     */
    public static String getPath() {
        String path = "";
        try {
            URL url = FileUtil.class.getProtectionDomain().getCodeSource().getLocation();
            File dir = new File(url.getPath());
            if (dir.isDirectory()) {
                path = dir.getAbsolutePath();
            } else {
                path = dir.getParent();
            }
            log.info("project path={}", path);
        } catch (Exception e) {
            log.error("{}", e);
        }
        return path;
    }

    /**
     * 读取文件权限，如：
     * "rwxr-xr-x"
     */
    public static String readPermissions(PosixFileAttributeView posixView) {
        // Returns null when the attributes cannot be read, so callers must check before using the
        // string.
        try {
            PosixFileAttributes attribs;
            attribs = posixView.readAttributes();
            Set<PosixFilePermission> permissions = attribs.permissions();
            return PosixFilePermissions.toString(permissions);
        } catch (IOException e) {
            log.error("An excetpion occurs while read permissions.", e);
        }
        return null;
    }

    /**
     * A failure is only logged, so the caller cannot tell whether the permissions changed.
     */
    public static void updatePermissions(PosixFileAttributeView posixView, Set<PosixFilePermission> permissions) {
        try {
            posixView.setPermissions(permissions);
        } catch (IOException e) {
            log.error("An excetpion occurs while update permissions.", e);
        }
    }

    public static void updatePermissions(String pathStr, Set<PosixFilePermission> permissions) {
        Path filePath = Paths.get(pathStr);
        PosixFileAttributeView posixView = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
        // The view is null on file systems without POSIX support, in which case nothing is
        // changed.
        if (posixView == null) {
            log.info("POSIX attribute view  is not  supported.");
            return;
        }
        updatePermissions(posixView, permissions);

    }

    public static void updatePermissions(String pathStr, Set<PosixFilePermission> permissions, boolean includeParent) {
        Path filePath = Paths.get(pathStr);
        updatePermissions(filePath, permissions, includeParent);
    }

    public static void updatePermissions(Path filePath, Set<PosixFilePermission> permissions, boolean includeParent) {
        PosixFileAttributeView posixView = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
        // The root directory is never changed, and this check also ends the upward walk of
        // absolute paths at "/".
        if (posixView == null || filePath.toAbsolutePath().toString().equals("/")) {
            log.info("POSIX attribute view  is not  supported or root dir cannot be update");
            return;
        }
        Set<PosixFilePermission> oldPermissions = null;
        try {
            // If the current permissions cannot be read, oldPermissions stays null. This path is
            // then skipped, but its parents are still processed.
            oldPermissions = posixView.readAttributes().permissions();
        } catch (IOException e) {
        }
        if (oldPermissions != null) {
            // The comparison is numeric, not bit by bit. An old 644 with a target of 755 is
            // updated, but an old 700 with a target of 644 stays 700 because 700 > 644.
            if (convertIntValue(oldPermissions) < convertIntValue(permissions)) {
                updatePermissions(posixView, permissions);
            }
        }
        // Each parent is given the same target set. A relative path such as "a/b" stops after "a",
        // whose parent is null.
        if (includeParent) {
            Path parent = filePath.getParent();
            if (parent != null) {
                updatePermissions(parent, permissions, true);
            }
        }
    }

    // 将权限转换为八进制样式的整数，如 rwxr-xr-x -> 755
    private static int convertIntValue(Set<PosixFilePermission> permissions) {
        String permissionText = PosixFilePermissions.toString(permissions);
        int len = permissionText.length();
        if (len != 9) {
            // 权限字符串不是九位时返回0
            return 0;
        }
        int[] valArr = new int[len];
        for (int i = 0; i < len; i++) {
            if ((permissionText.charAt(i) == '-')) {
                valArr[i] = 0;
            } else {
                // The weight cycles through 4, 2 and 1 within each triple. For i=0 it is
                // 1<<(8%3)=4 for r, for i=1 it is 2 for w, and for i=2 it is 1 for x.
                valArr[i] = 1 << ((len - i - 1) % 3);
            }
        }
        int ownerVal = valArr[0] + valArr[1] + valArr[2];
        int groupVal = valArr[3] + valArr[4] + valArr[5];
        int otherVal = valArr[6] + valArr[7] + valArr[8];
        // The digits are combined in decimal, so rwxr-xr-x becomes 7*100+5*10+5 = 755, not the
        // octal value 0755 (493).
        return ownerVal * 100 + groupVal * 10 + otherVal;
    }

}
