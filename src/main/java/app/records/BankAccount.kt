/*
 * The account details that setup collects before the PIN: the wallet's USSD service code, its
 * number and the bank (KAAFI) account that merchant payments come from.
 */
package app.records

data class BankAccount(val serviceCode: String, val walletNumber: String, val bankAccount: String)
