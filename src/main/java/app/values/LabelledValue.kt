/*
 * One value with its label: a style key and its name, or a licence status and its days left.
 */
package app.values

data class LabelledValue(val label: Any?, val value: Any?)
