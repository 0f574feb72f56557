/*
 * Names which person an animal's bench script comes to serve.
 */
package village

enum class PersonRole { GRANDPA, GRANDMA }
