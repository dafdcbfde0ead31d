/*
 * Declares an empty media profile item type.
 */
package media

class ProfileItem
