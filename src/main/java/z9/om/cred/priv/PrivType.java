/*
 * Kinds of privilege; DoorAccessPriv answers DOOR from getPrivType.
 */
package z9.om.cred.priv;

public enum PrivType {
    DOOR
}
