package z9.om.cred;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.Account;

/** A kind of credential, found by its tag, in an account or global (no account). */
@Entity
public class CredTemplate {

    @Id
    private Long unid;

    private String tag;

    @ManyToOne
    private Account account;

    @Embedded
    private CardPinTemplate cardPinTemplate;

    public Long getUnid() {
        return unid;
    }

    public String getTag() {
        return tag;
    }

    public CardPinTemplate getCardPinTemplate() {
        return cardPinTemplate;
    }
}
