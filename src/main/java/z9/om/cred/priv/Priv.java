/*
 * Every subclass shares the one Priv table and is told apart by a discriminator column, so
 * subclass fields must allow null. The BadgeHub test sets tag in SQL and expects a binding to a
 * tagged Priv to survive security group changes that drop untagged ones.
 */
package z9.om.cred.priv;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import z9.om.Account;

/** A privilege that CredHolders are bound to; a tag marks one that is managed elsewhere. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Priv {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long unid;

    private String tag;

    @ManyToOne
    private Account account;

    public abstract PrivType getPrivType();

    public Long getUnid() {
        return unid;
    }

    public String getTag() {
        return tag;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
