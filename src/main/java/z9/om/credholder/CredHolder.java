/*
 * Maps a person row of an Account that carries names, contact lists, a PIN, door and app access
 * settings, an optional photo, privilege bindings and credentials. The contact lists are element
 * collections kept in tables of their own. Photo, bindings and credentials are entities whose rows
 * point back here, so those links are written through their credHolder fields, not through these
 * fields. Removing a CredHolder through the session cascades to its photo, bindings and
 * credentials, and the photo cascades on to its Image.
 */
package z9.om.credholder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import z9.om.Account;
import z9.om.Partition;
import z9.om.cred.Cred;
import z9.om.cred.PrivTypes;
import z9.om.cred.priv.AppAccessModifiers;
import z9.om.cred.priv.DoorAccessModifiers;

/** A person who holds credentials; deleting one deletes all that hangs on it. */
@Entity
public class CredHolder {

    /**
     * The database generates this on insert, so it is null on a new holder until the session saves
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long unid;

    private String uuid;

    @ManyToOne
    private Account account;

    /**
     * Stored with date and time; birthDate below keeps only the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date effective;

    private String language;

    /**
     * Embedded, so it comes back null when all its columns are null.
     */
    @Embedded
    private PrivTypes allowedPrivTypes;

    @ManyToOne
    private Partition partition;

    /**
     * Embedded, so it too may load as null.
     */
    @Embedded
    private DoorAccessModifiers doorAccessModifiers;

    @Embedded
    private AppAccessModifiers appAccessModifiers;

    private String first;

    private String middle;

    private String last;

    private String title;

    private Boolean autoSetName;

    private String idNum;

    private String comments;

    /**
     * TemporalType.DATE drops the time of day, so a value read back has midnight as its time.
     */
    @Temporal(TemporalType.DATE)
    private Date birthDate;

    private Boolean enabled;

    /**
     * Kept in a collection table of its own and null on a new holder until set. Without an order
     * column Hibernate treats the list as a bag, so any change deletes and reinserts all its rows.
     */
    @ElementCollection
    private List<CredHolderEmail> emails;

    @ElementCollection
    private List<CredHolderPhone> phones;

    @ElementCollection
    private List<CredHolderStreetAddr> streetAddrs;

    /**
     * This is the inverse side: CredHolderPhoto.credHolder holds the foreign key, so setting only
     * this field stores no link.
     */
    @OneToOne(mappedBy = "credHolder", cascade = CascadeType.REMOVE)
    private CredHolderPhoto photo;

    /**
     * The BadgeHub test expects this to follow the holder's PIN credential and to become null when
     * none is left.
     */
    private String pin;

    /**
     * Starts empty, not null, and has no setter; a binding is added by saving a
     * CredHolderPrivBinding whose credHolder points here.
     */
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.REMOVE)
    private List<CredHolderPrivBinding> privBindings = new ArrayList<>();

    /**
     * Each Cred in this list is deleted with the holder; the link itself is stored in
     * Cred.credHolder.
     */
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.REMOVE)
    private List<Cred> creds = new ArrayList<>();

    public Long getUnid() {
        return unid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Date getEffective() {
        return effective;
    }

    public void setEffective(Date effective) {
        this.effective = effective;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public PrivTypes getAllowedPrivTypes() {
        return allowedPrivTypes;
    }

    public void setAllowedPrivTypes(PrivTypes allowedPrivTypes) {
        this.allowedPrivTypes = allowedPrivTypes;
    }

    public Partition getPartition() {
        return partition;
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public DoorAccessModifiers getDoorAccessModifiers() {
        return doorAccessModifiers;
    }

    public void setDoorAccessModifiers(DoorAccessModifiers doorAccessModifiers) {
        this.doorAccessModifiers = doorAccessModifiers;
    }

    public AppAccessModifiers getAppAccessModifiers() {
        return appAccessModifiers;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getMiddle() {
        return middle;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getAutoSetName() {
        return autoSetName;
    }

    public void setAutoSetName(Boolean autoSetName) {
        this.autoSetName = autoSetName;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<CredHolderEmail> getEmails() {
        return emails;
    }

    public void setEmails(List<CredHolderEmail> emails) {
        this.emails = emails;
    }

    public List<CredHolderPhone> getPhones() {
        return phones;
    }

    public void setPhones(List<CredHolderPhone> phones) {
        this.phones = phones;
    }

    public List<CredHolderStreetAddr> getStreetAddrs() {
        return streetAddrs;
    }

    public void setStreetAddrs(List<CredHolderStreetAddr> streetAddrs) {
        this.streetAddrs = streetAddrs;
    }

    public CredHolderPhoto getPhoto() {
        return photo;
    }

    public void setPhoto(CredHolderPhoto photo) {
        this.photo = photo;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public List<CredHolderPrivBinding> getPrivBindings() {
        return privBindings;
    }
}
