/*
 * Kinds of email address, stored in CredHolderEmail by constant name.
 */
package z9.om.credholder;

public enum CredHolderEmailType {
    HOME, WORK, OTHER
}
