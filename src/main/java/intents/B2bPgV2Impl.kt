package intents

/**
 * The V2 pay flow; startTransaction makes one for each transaction.
 */
class B2bPgV2Impl
