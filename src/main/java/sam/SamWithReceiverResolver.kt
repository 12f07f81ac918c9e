package sam

/**
 * Tells which SAM interfaces take their first parameter as the receiver of the lambda.
 * SamWithReceiverProvider caches the answers per class.
 */
interface SamWithReceiverResolver
