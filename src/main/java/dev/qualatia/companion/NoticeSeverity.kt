/*
 * Three notice severity levels, declared in the order Error, Warning, Info.
 */
package dev.qualatia.companion

enum class NoticeSeverity { Error, Warning, Info }
