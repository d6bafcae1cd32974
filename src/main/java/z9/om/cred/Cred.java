/*
 * Maps a credential row that belongs to one CredHolder and one Account and may point at the
 * CredTemplate it was made from. What it presents is the embedded CardPin, its validity runs from
 * effective to expires, and allowedPrivTypes says which privilege kinds it carries. Fields have
 * plain getters and setters, so any link between them is kept by whoever fills them.
 */
package z9.om.cred;

import java.util.Date;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import z9.om.Account;
import z9.om.credholder.CredHolder;

/** A credential of a CredHolder: a card or a PIN. */
@Entity
public class Cred {

    /**
     * The database generates this on insert; uuid, not this, is the key the BadgeHub test uses to
     * find a credential again across events.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long unid;

    private String uuid;

    /**
     * This is the owning side of CredHolder.creds: setting this field, not adding to that list, is
     * what stores the link.
     */
    @ManyToOne
    private CredHolder credHolder;

    @ManyToOne
    private Account account;

    private Boolean enabled;

    /**
     * Hibernate loads an embedded value whose columns are all null as null, so this can be null
     * when nothing on the card or PIN was filled.
     */
    @Embedded
    private CardPin cardPin;

    @Temporal(TemporalType.TIMESTAMP)
    private Date effective;

    @Temporal(TemporalType.TIMESTAMP)
    private Date expires;

    private Boolean autoSetName;

    @Embedded
    private PrivTypes allowedPrivTypes;

    @ManyToOne
    private CredTemplate credTemplate;

    public Long getUnid() {
        return unid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public CardPin getCardPin() {
        return cardPin;
    }

    public void setCardPin(CardPin cardPin) {
        this.cardPin = cardPin;
    }

    public Date getEffective() {
        return effective;
    }

    public void setEffective(Date effective) {
        this.effective = effective;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Boolean getAutoSetName() {
        return autoSetName;
    }

    public void setAutoSetName(Boolean autoSetName) {
        this.autoSetName = autoSetName;
    }

    public PrivTypes getAllowedPrivTypes() {
        return allowedPrivTypes;
    }

    public void setAllowedPrivTypes(PrivTypes allowedPrivTypes) {
        this.allowedPrivTypes = allowedPrivTypes;
    }

    public CredTemplate getCredTemplate() {
        return credTemplate;
    }

    public void setCredTemplate(CredTemplate credTemplate) {
        this.credTemplate = credTemplate;
    }
}
