/*
 * Label plus three byte arrays; data-class equals compares the arrays by reference.
 */
package app.brivano

data class Attempt(val label: String, val sk: ByteArray, val sp: ByteArray, val rp: ByteArray)
