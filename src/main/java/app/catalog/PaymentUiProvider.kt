/*
 * Supplies a PayApi instance to code that needs the payment UI.
 */
package app.catalog

interface PaymentUiProvider {
    fun providePaymentUI(): PayApi
}
