package com.melmefen.imagereader.content.libs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that handle every provider behind DefaultProvider. It only
 * bypass call to concrete provider with same API.
 * 
 * 
 */
public class ProviderSwitcher {
	private String authority;

	private UriMatcher uriMatcher;

	private List<ProviderEntry> providers;

	/**
	 * Constructor
	 * 
	 * @param authority
	 *            authority token
	 */
	public ProviderSwitcher(String authority) {
		this.authority = authority;
		this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		this.providers = new ArrayList<ProviderEntry>();
	}

	public String getAuthority() {
		return authority;
	}

	public Provider getProvider(int providerIndex) {
		return this.providers.get(providerIndex).provider;
	}

	/**
	 * Add a provider to the list
	 * 
	 * @param provider
	 *            concrete provider that implements Provider
	 */
	public void addProvider(Provider provider) {
		// The list position doubles as the UriMatcher code, so getProvider finds the entry
		// directly. Entries must never be removed or reordered.
		int providerIndex = this.providers.size();
		this.providers.add(new ProviderEntry(provider.getPathForMatcher(),
				provider));
		this.uriMatcher.addURI(this.authority, provider.getPathForMatcher(),
				providerIndex);
	}

	/**
	 * return provider regarding uri
	 * 
	 * @param uri
	 * @return
	 */
	public Provider switchProvider(Uri uri) {
		int match = this.uriMatcher.match(uri);
		// UriMatcher returns NO_MATCH (-1) for unknown uris, which must not reach getProvider.
		return match == UriMatcher.NO_MATCH ? null : this.getProvider(match);
	}

	/**
	 * switch to provider and retrieve mime type
	 * 
	 * @see {@linkplain ContentProvider#getType(Uri)}
	 */
	public String getType(Uri uri,
			DefaultProvider contentProvider) {
		Provider p = switchProvider(uri);
		return p != null ? p.getType(uri, contentProvider) : null;
	}

	/**
	 * switch to provider and delete entry
	 * 
	 * @see {@linkplain ContentProvider#delete(Uri,String,String[])}
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs,
			DefaultProvider contentProvider) {
		Provider p = switchProvider(uri);
		// An unmatched uri or a provider without FLAG_DELETE deletes nothing and reports 0 rows.
		return (p != null && p.canDelete()) ? p.delete(uri, selection,
				selectionArgs, contentProvider) : 0;
	}

	/**
	 * switch to provider and insert entry
	 * 
	 * @see {@linkplain ContentProvider#insert(Uri,ContentValues)}
	 */
	public Uri insert(Uri uri, ContentValues values,
			DefaultProvider contentProvider) {
		Provider p = switchProvider(uri);
		// Returns null when no provider matches or the provider does not allow inserts.
		return (p != null && p.canInsert()) ? p
				.insert(uri, values, contentProvider) : null;
	}

	/**
	 * switch to provider and make onCreate
	 * 
	 * @see {@linkplain ContentProvider#onCreate()}
	 */
	public boolean onCreate(DefaultProvider contentProvider) {
		// Each provider's return value is ignored, and the result is always false.
		for (ProviderEntry provider : providers)
			provider.provider.onCreate(contentProvider);

		return false;
	}

	/**
	 * switch to provider and query entry
	 * 
	 * @see {@linkplain ContentProvider#query(Uri,
	 *      String[],String,String[],String)}
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder,
			DefaultProvider contentProvider) {
		Provider p = switchProvider(uri);
		return (p != null && p.canQuery()) ? p.query(uri, projection,
				selection, selectionArgs, sortOrder, contentProvider) : null;
	}

	/**
	 * switch to provider and update contentProvider
	 * 
	 * @see {@linkplain ContentProvider#update(Uri,
	 *      ContentValues,String,String[])}
	 */
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs,
			DefaultProvider contentProvider) {
		Provider p = switchProvider(uri);
		return (p != null && p.canUpdate()) ? p.update(uri, values, selection,
				selectionArgs, contentProvider) : 0;
	}

	/**
	 * apply batch operations using operation.apply function. But Providers can
	 * override this function (see {@linkplain Provider#applyBatchOperation})
	 * 
	 * @param operations
	 *            list of operation to apply
	 */
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations,
			DefaultProvider contentProvider)
			throws OperationApplicationException {
		int ops_size = operations.size();
		// Filled in order, so operation i sees results only at indices below i; later slots are
		// still null.
		ContentProviderResult[] res = new ContentProviderResult[operations
				.size()];
		for (int i = 0; i < ops_size; i++) {
			ContentProviderOperation cpo = operations.get(i);
			Uri uri = cpo.getUri();
			Provider p = switchProvider(uri);

			// An unmatched uri aborts the batch, and the operations already applied stay applied.
			if(p == null)
				throw new OperationApplicationException("provider not found");
			
			// The can* flags are not checked here. They apply once the operation calls back into
			// contentProvider.
			res[i] = p.applyBatchOperation(cpo, res, i,
						contentProvider);

		}
		return res;
	}

	/**
	 * 
	 * Local class used to associate provider and it's pattern, created
	 * in {@link ProviderSwitcher#addProvider(Provider)}
	 * 
	 * 
	 */
	public final class ProviderEntry {
		/**
		 * Kept alongside the provider, but lookups use the list index, not this path.
		 */
		String path;
		Provider provider;

		public ProviderEntry(String path, Provider provider) {
			this.path = path;
			this.provider = provider;
		}

	}
}
