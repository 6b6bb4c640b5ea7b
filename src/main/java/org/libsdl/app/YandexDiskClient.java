/*
 * Drives a cloud disk REST API over HTTP with an OAuth token: listing folders, downloading,
 * uploading, deleting, creating folders and reading the account name. Each public operation builds
 * its request through CreateRequestForURL and enqueues it on the shared OkHttp client. It then
 * reports through a matching empty on... hook that a subclass can override; hooks run on OkHttp's
 * callback threads, not the caller's. Downloads and uploads take two steps: the first call returns
 * an "href" link, and a second transfer uses it. mToken is read each time a request is built.
 */
package org.libsdl.app;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class YandexDiskClient {

	// The API's address: a setting, so that the client can be pointed at another server.
	static String mApiUrl = "https://cloud-api.yandex.net:443";

	// Private fields
	private OkHttpClient mClient = new OkHttpClient();
	/**
	 * Read when each request is built, so setToken affects only requests built after it, never
	 * calls already enqueued.
	 */
	private String mToken = "";
	/**
	 * None of the replacement values contains a key character, so the result does not depend on
	 * the order in which the TreeMap yields its entries.
	 */
	private TreeMap<String, String> urlEncodeMap = new TreeMap<String, String>() {{ put(" ", "%20"); put("#", "%23"); put("&", "%26"); put("+", "%2B"); }};

	// Public interface
	YandexDiskClient(String _token) {
		super();
		mToken = _token;
	}

	public void setToken( String _token ) {
		mToken = _token;
	}

	// Private implementation
	private enum RequestType { PUT, GET, POST, DELETE, PATCH };

	/**
	 * Every API call goes through here and gets the SDK-version and OAuth headers. Non-GET methods
	 * get an empty body because OkHttp's builder rejects PUT, POST and PATCH with a null body.
	 */
	private Request CreateRequestForURL(String _url, RequestType _req_type) {
		Request.Builder builder = new Request.Builder()
				.header("X-Yandex-SDK-Version", "android, 1.0")
				.header("Authorization", "OAuth " + mToken)
				.url(_url);
		RequestBody rb = (RequestType.GET == _req_type) ? null : RequestBody.create(null, new byte[0]);
		switch(_req_type) {
			case PUT: { builder = builder.put(rb); break; }
			case GET: { builder = builder.get(); break; }
			case POST: { builder = builder.post(rb); break; }
			case DELETE: { builder = builder.delete(rb); break; }
			case PATCH: { builder = builder.patch(rb); break; }
		}
		return builder.build();
	}

	/**
	 * Reports entries as "path;is_fil" or "path;is_dir", directories before files. With no
	 * extensions, every entry is reported and the no-extension hook is used.
	 */
	public void GetListOfFilesAtPath(String _remote_path, String[] _extensions) {

		// Both flags are computed once, before the request; the callback reads them after this
		// method returns.
		final boolean hasExtensions = _extensions != null && _extensions.length > 0;
		final boolean isTopLevelFolder = TextUtils.isEmpty(_remote_path) || _remote_path.equals("/");
		// The encoded path is both sent and handed back to the hooks, so "/My Games" is reported
		// as "/My%20Games".
		final String thisDir = TextUtils.isEmpty(_remote_path) ? "/": UrlEncodeString( _remote_path );

		// Fetches one response with a fixed limit, sorted by modification time; no further pages
		// are requested.
		Request req = CreateRequestForURL(mApiUrl + "/v1/disk/resources?limit=131072&sort=modified&path=" + thisDir, RequestType.GET);
		mClient.newCall(req).enqueue(new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				call.cancel();
				// A network failure reports an empty list with the error flag, through the same
				// hook that success would use.
				if (hasExtensions) {
					onMetadataGathered(thisDir, new ArrayList<String>(), true);
				} else {
					onMetadataGatheredNoExtension(thisDir, new ArrayList<String>(), true);
				}
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				ArrayList<String> result = new ArrayList<String>();
				ArrayList<String> files = new ArrayList<String>();
				ArrayList<String> dirs = new ArrayList<String>();
				try {
					String thisResponse = response.body().string();

					JSONObject json = new JSONObject(thisResponse);
					// A body without "_embedded" or "items" throws here, and the catch below
					// reports it as an error.
					JSONObject jEmbedded = json.getJSONObject("_embedded");
					JSONArray jItems = jEmbedded.getJSONArray("items");
					for (int i = 0; i < jItems.length(); i++) {
						JSONObject jCurItem = jItems.getJSONObject(i);
						boolean is_file = jCurItem.getString("type").equals("file");
						String fname = jCurItem.getString("name");

						// Only files are filtered; directories are always kept. Names with no dot
						// or a leading dot (dot_pos <= 0, as in "README" or ".cfg") are kept.
						// Matching is exact and case-sensitive: with {"sav"}, "a.sav" is kept,
						// "a.txt" and "a.SAV" are skipped.
						if (is_file && hasExtensions) {
							boolean to_skip = false;
							int dot_pos = fname.lastIndexOf(".");
							if (dot_pos > 0) {
								to_skip = true;
								String ext = fname.substring(dot_pos + 1);
								for (int j = 0; j < _extensions.length; j++) {
									if (ext.equals(_extensions[j])) {
										to_skip = false;
										break;
									}
								}
							}
							if (to_skip) {
								continue;
							}
						}

						// The separator is dropped at the root so that it is not doubled: "/" plus
						// "x.sav" gives "/x.sav;is_fil", while "/Games" gives
						// "/Games/x.sav;is_fil". Item names are not encoded.
						String result_fname = thisDir + (isTopLevelFolder ? "": "/") + fname + ";" + (is_file ? "is_fil": "is_dir");
						if (is_file) {
							files.add(result_fname);
						} else {
							dirs.add(result_fname);
						}
					}
					// Each group keeps the server's order, reversed; directories always precede
					// files.
					Collections.reverse(dirs);
					Collections.reverse(files);
					result.addAll(dirs);
					result.addAll(files);

					if (hasExtensions) {
						onMetadataGathered(thisDir, result, false);
					} else {
						onMetadataGatheredNoExtension(thisDir, result, false);
					}
				} catch (Exception e) {
					// Entries parsed before the exception are still passed along, flagged as an
					// error.
					if (hasExtensions) {
						onMetadataGathered(thisDir, result, true);
					} else {
						onMetadataGatheredNoExtension(thisDir, result, true);
					}
				}
			}
		});
	}

	public void onMetadataGathered(final String _from_path, ArrayList<String> _result, boolean _is_error) {
	}

	public void onMetadataGatheredNoExtension(final String _from_path, ArrayList<String> _result, boolean _is_error) {
	}

	/**
	 * First asks the API for a download link, then fetches it into _to.
	 */
	public void DownloadFile(final String _from, final String _to) {
		// Invalid arguments return without calling any hook, so the caller gets no completion.
		if (_from == null || _to == null || TextUtils.isEmpty(_from) || TextUtils.isEmpty(_to)) {
			return;
		}

		final String this_from = UrlEncodeString( _from );
		Request req = CreateRequestForURL(mApiUrl + "/v1/disk/resources/download?path=" + this_from, RequestType.GET);
		mClient.newCall(req).enqueue(new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				call.cancel();
				onFileDownloaded(_to, true);
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					try {
						String thisResponse = response.body().string();

						JSONObject json = new JSONObject(thisResponse);
						String j_href = json.getString("href");

						// Runs the blocking transfer on this callback thread; that method reports
						// onFileDownloaded itself.
						InternalDownloadFileFromURL(_to, j_href);
					} catch (Exception e) {
						onFileDownloaded(_to, true);
					}
				} else {
					// The body is unread on this branch, so it is closed here to release the
					// connection.
					response.close();
					onFileDownloaded(_to, true);
				}
			}
		});
	}

	public void onFileDownloaded(final String _to_path, boolean _is_error) {
	}

	public void DeleteRemote(final String _from) {
		if (_from == null || TextUtils.isEmpty(_from)) {
			return;
		}

		try {
			final String this_remote_path = UrlEncodeString(_from);
			Request req = CreateRequestForURL(mApiUrl + "/v1/disk/resources?path=" + this_remote_path, RequestType.DELETE);
			mClient.newCall(req).enqueue(new Callback() {
				@Override public void onFailure(Call call, IOException e) {
					call.cancel();
					// The async branches report the encoded path, while the catch below reports
					// the raw _from.
					onDeletionComplete(this_remote_path, true);
				}

				@Override public void onResponse(Call call, Response response) throws IOException {
					// The body is drained only to release the connection; success comes from the
					// HTTP status alone.
					response.body().string();
					onDeletionComplete(this_remote_path, !response.isSuccessful());
				}
			});
		} catch (Exception e) {
			onDeletionComplete(_from, true);
		}
	}

	public void onDeletionComplete(final String _remote_path, boolean _is_error) {
	}

	/**
	 * Reports the display name and the login address on separate lines, or "" on any failure.
	 */
	public void GetCurrentAccount() {
		try {
			Request req = CreateRequestForURL(mApiUrl + "/v1/disk", RequestType.GET);
			mClient.newCall(req).enqueue(new Callback() {
				@Override public void onFailure(Call call, IOException e) {
					call.cancel();
					onUserNameGathered("");
				}

				@Override public void onResponse(Call call, Response response) throws IOException {
					try {
						String result = "";
						String thisResponse = response.body().string();
						JSONObject json = new JSONObject(thisResponse);
						JSONObject jUser = json.getJSONObject("user");
						String jDisplayName = jUser.getString("display_name");
						if (jDisplayName != null && !TextUtils.isEmpty(jDisplayName)) {
							result = jDisplayName;
						}
						// getString throws when "login" is absent, so a missing login yields ""
						// even if a display name was found.
						String jLogin = jUser.getString("login");
						if (jLogin != null && !TextUtils.isEmpty(jLogin)) {
							if (!TextUtils.isEmpty(result)) {
								result += "\n";
							}
							// Example: display_name "Ann" and login "AnnK" give "Ann", a newline,
							// then "annk@" followed by the fixed domain.
							result += jLogin.toLowerCase() + "@yandex.ru";
						}
						onUserNameGathered(result);
					} catch (Exception e) {
						onUserNameGathered("");
					}
				}
			});
		} catch (Exception e) {
			onUserNameGathered("");
		}
	}

	public void onUserNameGathered(String _username) {
	}

	/**
	 * Issues a PUT on the resource path; the hook's error flag is set for any non-2xx status.
	 */
	public void CreateFolder(final String _remote_path) {
		if (_remote_path == null || TextUtils.isEmpty(_remote_path)) {
			return;
		}

		try {
			final String this_remote_path = UrlEncodeString( _remote_path );
			Request req = CreateRequestForURL(mApiUrl + "/v1/disk/resources?path=" + this_remote_path, RequestType.PUT);
			mClient.newCall(req).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					call.cancel();
					onFolderCreated(this_remote_path, true);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					response.body().string();
					onFolderCreated(this_remote_path, !response.isSuccessful());
				}
			});
		} catch( Exception e ) {
			onFolderCreated(_remote_path, true);
		}
	}

	public void onFolderCreated(final String _remote_path, boolean _is_error) {
	}

	public void UploadFile(final String _local_path, final String _remote_path) {
		if (_local_path == null || _remote_path == null || TextUtils.isEmpty(_local_path) || TextUtils.isEmpty(_remote_path)) {
			return;
		}

		// Failures in this step report the encoded remote path, but failures in
		// InternalUploadFileToURL report the upload href instead.
		final String cur_remote_path = UrlEncodeString( _remote_path );
		Request req = CreateRequestForURL(mApiUrl + "/v1/disk/resources/upload?path=" + cur_remote_path + "&overwrite=true", RequestType.GET);
		mClient.newCall(req).enqueue(new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				call.cancel();
				onFileUploaded(cur_remote_path, true);
			}

			// The status is not checked; a body lacking "href" throws and is reported as an error.
			@Override public void onResponse(Call call, Response response) throws IOException {
				try {
					String thisResponse = response.body().string();

					JSONObject json = new JSONObject(thisResponse);
					String j_href = json.getString("href");

					InternalUploadFileToURL(_local_path, j_href);
				} catch (Exception e) {
					onFileUploaded(cur_remote_path, true);
				}
			}
		});
	}

	public void onFileUploaded(final String _remote_path, boolean _is_error) {
	}

	/**
	 * Posts the file as a multipart form field named "file", keeping its local name.
	 */
	private void InternalUploadFileToURL(String _local_path, final String _remote_url) {
		File file = new File(_local_path);
		if (!file.exists()) {
			// A missing local file is reported against the upload URL, with no request sent.
			onFileUploaded(_remote_url, true);
			return;
		}

		String fullfilename = file.getName();

		Uri fileUri = Uri.fromFile(file);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		MediaType type = (mime == null) ? MediaType.parse("File/*") : MediaType.parse(mime);

		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", fullfilename, RequestBody.create(type, file))
				.build();

		// Built directly, so it carries none of the headers that CreateRequestForURL adds.
		Request request = new Request.Builder()
				.url(_remote_url)
				.post(requestBody)
				.build();

		mClient.newCall(request).enqueue(new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				call.cancel();
				onFileUploaded(_remote_url, true);
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				response.close();
				// Success comes from the HTTP status; the body is closed unread.
				onFileUploaded(_remote_url, !response.isSuccessful());
			}
		});
	}

	/**
	 * A blocking transfer through HttpURLConnection, not OkHttp; it must not run on the main
	 * thread.
	 */
	private void InternalDownloadFileFromURL(String _local_to_path, String _remote_url) {
		try {
			// Collapses doubled slashes, "/data//a.sav" to "/data/a.sav"; the replace is a single
			// pass, so "///" becomes "//".
			String destination = _local_to_path.replace("//", "/");
			URL downloadUrl = new URL(_remote_url);
			HttpURLConnection urlConnection = (HttpURLConnection)downloadUrl.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			int status = urlConnection.getResponseCode();
			InputStream errorStream = urlConnection.getErrorStream();
			Log.d("" + status, "" + errorStream);

			int totalSize = urlConnection.getContentLength();
			int downloadedSize = 0;

			File toFile = new File(destination);
			// A path with no parent directory makes getParentFile return null, and the resulting
			// exception is reported as an error.
			toFile.getParentFile().mkdirs();
			toFile.createNewFile();
			FileOutputStream fileOutput = new FileOutputStream(toFile);
			InputStream inputStream = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// Copies in 1024-byte chunks until read signals end of stream.
			while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				int progress = downloadedSize * 100 / totalSize;
			}
			fileOutput.close();
			inputStream.close();
			urlConnection.disconnect();
			// The hook receives the caller's path as given, not the collapsed destination.
			onFileDownloaded(_local_to_path, false);
		} catch (Exception e) {
			// Covers a bad URL, I/O errors and error statuses, since getInputStream throws for
			// those.
			Log.e("File download", e.getMessage(), e);
			onFileDownloaded(_local_to_path, true);
		}
	}

	/**
	 * Callers reject null before calling, since replace on a null input would throw.
	 */
	private String UrlEncodeString(String _in_string) {
		String result = _in_string;
		for (Map.Entry<String, String> entry : urlEncodeMap.entrySet()) {
			// Only the keys in urlEncodeMap are replaced, each as plain text: the characters that
			// would end or change the path parameter, so "My Docs" becomes "My%20Docs". Every
			// other character is passed through as is; OkHttp percent-encodes non-ASCII ones. "%"
			// is kept, so a path from a listing, already encoded, is sent unchanged.
			result = result.replace(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
