package app.feed;

import app.common.PharoApp;
import app.xml.XmlNode;

/**
 * Die Klasse <code>CacheHandle</code> erlaubt es, auf diverse Daten eines
 * Pakets zuzugreifen.
 */
public final class CacheHandle
{
	/**
	 * Das zu nutzende <code>DataHandler</code>-Objekt für die Füllung des
	 * Pakets.
	 */
	private DataHandler loader = null;

	/**
	 * Weist dem Paket ein Feedmodell zu.
	 * 
	 * @param a_loader
	 *            Das <code>DataHandler</code>-Objekt.
	 */
	public final void setLoader(DataHandler a_loader)
	{
		loader = a_loader;
	}

	/**
	 * Liefert das XML-Dokument aus dem Dokumentcache.
	 * 
	 * @return Der Wurzelknoten des angeforderten Caches.
	 */
	public final XmlNode getDocument()
	{
		// Without a loader every accessor answers as if the key were unknown: null document, type
		// -1, no bytes.
		return (loader != null) ? loader.getRoot() : null;
	}

	/**
	 * Liefert den zu einem Schlüssel gespeicherten Typ.
	 * 
	 * @param a_key
	 *            Der Schlüssel des Eintrags.
	 * @return Der Typ oder -1.
	 */
	public final int getType(String a_key)
	{
		return (loader != null) ? loader.getType(a_key) : -1;
	}

	/**
	 * Liest Daten, die mit einem bestimmten Schlüssel abgelegt wurden.
	 * 
	 * @param a_key
	 *            Der Schlüssel des Eintrags.
	 * @return Die Daten oder <code>null</code>.
	 */
	public final byte[] getBytes(String a_key)
	{
		return (loader != null) ? loader.readBytes(a_key) : null;
	}

	/**
	 * Holt eine Grafik aus dem Repository des Speichers mit der
	 * angegebenen ID.
	 * 
	 * @param a_key
	 *            Der Schlüssel des Eintrags.
	 * @return Die angeforderte Grafik.
	 */
	public final Object getImage(String a_key)
	{
		// Interner Speicher
		byte[] b = null;
		// Only entries of type 1 are decoded, and the bytes are read only after the type check
		// passes; a key with no stored bytes yields null.
		if (loader != null && loader.getType(a_key) == 1
			&& (b = loader.readBytes(a_key)) != null)
		{
			// Bilder dekodieren
			try
			{
				// Decoding errors are swallowed, so a damaged entry yields null like a missing
				// one.
				return PharoApp.decodeImage(a_key, b, false);
			}
			catch (Exception exn)
			{
			}
		}
		return null;
	}
}
