/*
 * Kinds of phone number, stored in CredHolderPhone by constant name.
 */
package z9.om.credholder;

public enum CredHolderPhoneType {
    MOBILE, HOME, WORK, OTHER
}
