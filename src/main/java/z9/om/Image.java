/*
 * Stores one picture as a large object beside its format, pixel size, byte count and checksum. The
 * fields are set one by one, so bytesLen and md5sum agree with bytes only if the caller sets them
 * together. CredHolderPhoto owns an Image and cascades every operation to it.
 */
package z9.om;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/** The bytes of a picture with its format, size and md5 sum. */
@Entity
public class Image {

    /**
     * The database assigns this on insert, so it stays null until the Image is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long unid;

    /**
     * Stored as the constant's name.
     */
    @Enumerated(EnumType.STRING)
    private ImageFormat imageFormat;

    private Integer width;

    private Integer height;

    @Lob
    private byte[] bytes;

    private Integer bytesLen;

    private String md5sum;

    public ImageFormat getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public Integer getBytesLen() {
        return bytesLen;
    }

    public void setBytesLen(Integer bytesLen) {
        this.bytesLen = bytesLen;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }
}
