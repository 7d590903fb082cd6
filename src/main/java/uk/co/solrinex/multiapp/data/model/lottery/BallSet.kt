package uk.co.solrinex.multiapp.data.model.lottery

import java.io.Serializable

/**
 * One set of balls of a lottery: values from min to max, quantity balls drawn, at least pickMin
 * picked on a ticket (quantity when null).
 */
data class BallSet(
    val id: Int,
    val min: Int,
    val max: Int,
    val quantity: Int,
    val pickMin: Int? = null,
    val isBonus: Boolean = false,
    val isMultiplier: Boolean = false,
    val isOptional: Boolean = false
) : Serializable
