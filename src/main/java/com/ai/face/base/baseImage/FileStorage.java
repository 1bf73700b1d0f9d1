/*
 * Resolves names to File objects under one folder fixed at construction; getFile creates only the
 * directories, never the file itself.
 */
package com.ai.face.base.baseImage;

import java.io.File;

/**
 * 底图文件存放目录
 */
public class FileStorage {
    private final String folder;

    public FileStorage(String folder) {
        this.folder = folder;
    }

    // 目录不存在时创建
    public File getFile(String name) {
        File dir = new File(folder);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, name);
        return file;
    }
}
