package app.feed;

/**
 * Zugang zu einem <code>ViewNode</code> für seine Elemente; wird nicht
 * ausgewertet und immer als <code>null</code> übergeben.
 */
interface ViewNodeAccess
{
}
