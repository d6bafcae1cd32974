/*
 * Jackson binds a BadgeHub CloudEvent into these immutable data classes: the event's data holds
 * one entity with its contact lists, plus optional credentials and security groups. Every field
 * with a null default may be missing from the JSON, while entity, uid and activestatus have no
 * default, so the JSON must supply them.
 */
package z9.drivers.badgehub.om

/** A BadgeHub CloudEvent webhook payload; field names follow its JSON. */
data class BadgeHubUser(
    val id: String? = null,
    val type: String? = null,
    val data: BadgeHubEventData? = null)

/** The `data` of a BadgeHub CloudEvent: the person, what happened to it, and what it holds. */
data class BadgeHubEventData(
    val entity: BadgeHubEntity,
    val events: List<String> = emptyList(),
    val credentials: List<BadgeHubCredential>? = null,
    val securitygroups: List<BadgeHubSecurityGroup>? = null)

data class BadgeHubEntity(
    val uid: String,
    val activestatus: Boolean,
    val firstname: String? = null,
    val middlename: String? = null,
    val lastname: String? = null,
    val prefix: String? = null,
    val idnumber: String? = null,
    val department: String? = null,
    val birthdate: String? = null,
    val photourl: String? = null,
    val photohash: String? = null,
    val emaillist: List<BadgeHubEmail>? = null,
    val phonelist: List<BadgeHubPhone>? = null,
    val addresslist: List<BadgeHubAddress>? = null,
    val detailschild: Map<String, String?>? = null)

/**
 * Either uid or credentialuid may name the credential. The test expects the Cred to be stored
 * under whichever is present, and a credential with neither to be skipped. Dates stay strings with
 * their offset.
 */
data class BadgeHubCredential(
    val uid: String? = null,
    val credentialuid: String? = null,
    val credentialtypename: String? = null,
    val value: String? = null,
    val facilitycode: String? = null,
    val unzonedactivationdate: String? = null,
    val unzonedexpirationdate: String? = null)

data class BadgeHubEmail(val typename: String? = null, val email: String? = null)

data class BadgeHubPhone(
    val typename: String? = null,
    val countrycode: String? = null,
    val phone: String? = null,
    val extension: String? = null)

data class BadgeHubAddress(
    val typename: String? = null,
    val line1: String? = null,
    val line2: String? = null,
    val line3: String? = null,
    val city: String? = null,
    val state: String? = null,
    val zipcode: String? = null,
    val country: String? = null)

data class BadgeHubSecurityGroup(val uid: String? = null, val name: String? = null)
