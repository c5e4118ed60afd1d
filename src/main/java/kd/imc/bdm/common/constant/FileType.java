/*
 * Names the supported file types by lowercase extension without a leading dot; PNG is the only one
 * listed.
 */
package kd.imc.bdm.common.constant;

/**
 * 文件类型
 */
public enum FileType {
    PNG("png");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
