package z9.om.cred;

import javax.persistence.Embeddable;

/** The CardPin settings that a CredTemplate gives its credentials. */
@Embeddable
public class CardPinTemplate {

    private Boolean pinUnique;

    public Boolean getPinUnique() {
        return pinUnique;
    }
}
