/*
 * Actions on an existing lock, carried by LockFlow.Verify while the current lock is checked.
 */
package app.brivano.ui

enum class LockAction { Disable, Change, SwitchType, ChangeLength, ChangeGrid }
