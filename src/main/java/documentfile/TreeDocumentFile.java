/*
 * Represents one document inside a Storage Access Framework tree, addressed by a document URI
 * built from that tree. Each instance holds a Context and a URI. createFile and listFiles create
 * child instances whose parent is this one and whose URIs are built against this URI. Attribute
 * reads go through AttributeBinding, while creating, deleting and listing children go through
 * DocumentsContract and the ContentResolver. Failures become null, false or a possibly partial
 * array instead of exceptions.
 */
package documentfile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;

/**
 * Implementation of DocumentFile backed by a document tree URI.
 */
@RequiresApi(21)
public class TreeDocumentFile extends DocumentFile {
  public Context context;
  public Uri uri;

  public TreeDocumentFile(@Nullable DocumentFile parent, Context context, Uri uri) {
    super(parent);
    this.context = context;
    this.uri = uri;
  }

  /**
   * Runtime exceptions from closing still propagate and only checked ones are swallowed;
   * Closeables.close rethrows checked exceptions unchanged, which is how the second catch can be
   * reached.
   */
  public static void closeQuietly(@Nullable AutoCloseable closeable) {
    if (closeable != null) {
      try {
        Closeables.close(closeable);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception ignored) {
      }
    }
  }

  @Nullable
  public static Uri createDocument(Context context, Uri self, String mimeType,
    String displayName) {
    try {
      final ContentResolver resolver = context.getContentResolver();
      return DocumentsContract.createDocument(resolver, self, mimeType, displayName);
    } catch (Exception ignored) {
      return null;
    }
  }

  @Override
  @Nullable
  public DocumentFile createFile(String mimeType, String displayName) {
    Uri result = createDocument(context, uri, mimeType, displayName);
    return result != null ? new TreeDocumentFile(this, context, result) : null;
  }

  @Override
  public boolean delete() {
    try {
      return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean exists() {
    return AttributeBinding.exists(context, uri);
  }

  @Override
  @Nullable
  public String getName() {
    return AttributeBinding.getName(context, uri);
  }

  @Override
  public Uri getUri() { return uri; }

  @Override
  @Nullable
  public String getType() {
    return AttributeBinding.getType(context, uri);
  }

  @Override
  public boolean isDirectory() {
    return AttributeBinding.isDirectory(context, uri);
  }

  @Override
  public boolean isFile() {
    return AttributeBinding.isFile(context, uri);
  }

  @Override
  public DocumentFile[] listFiles() {
    final ContentResolver resolver = context.getContentResolver();
    // Builds the children URI from this document's ID within the same tree.
    final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
      DocumentsContract.getDocumentId(uri));
    final ArrayList<Uri> results = new ArrayList<>();
    Cursor c = null;
    try {
      c = resolver.query(childrenUri, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID
        }, null, null, null);
      // A null cursor throws here and is caught, so the method returns an empty array.
      while (c.moveToNext()) {

        Uri result = DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0));
        results.add(result);
      }
    } catch (Exception e) {
      // Rows read before a failure are kept and returned.
      Log.w("DocumentFile", "Failed query: " + e);
    } finally {
        closeQuietly(c);
    }
    final Uri[] resultUris = results.toArray(new Uri[results.size()]);
    final DocumentFile[] resultFiles = new DocumentFile[resultUris.length];
    for (int i = 0; i < resultUris.length; i++) {
      resultFiles[i] = new TreeDocumentFile(this, context, resultUris[i]);
    }
    return resultFiles;
  }
}
