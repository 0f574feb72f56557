package person

import village.PersonRole

/** A person's script that addresses another person: the role it asks for. */
interface PersonActor {
    fun getRole(): PersonRole
}
