/*
 * Maps the one photo of a CredHolder. It holds the foreign key to the holder and owns its Image,
 * cascading every operation, so saving or deleting the photo saves or deletes the Image too. The
 * BadgeHub test expects uuid p1, the person's uid, and the holder's account.
 */
package z9.om.credholder;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import z9.om.Account;
import z9.om.Image;

/** The picture of a CredHolder. */
@Entity
public class CredHolderPhoto {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long unid;

    /**
     * This is the owning side of CredHolder.photo.
     */
    @OneToOne
    private CredHolder credHolder;

    @ManyToOne
    private Account account;

    private String uuid;

    @OneToOne(cascade = CascadeType.ALL)
    private Image image;

    public Long getUnid() {
        return unid;
    }

    public CredHolder getCredHolder() {
        return credHolder;
    }

    public void setCredHolder(CredHolder credHolder) {
        this.credHolder = credHolder;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
