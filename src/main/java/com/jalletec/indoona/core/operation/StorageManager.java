/*
 * Queues file jobs against the app's private files directory and runs each one in perform, which
 * picks the handler by the operation's concrete class. Each operation carries its file name, and
 * for writes the payload, in its params map under fixed keys, and perform copies any parsed or
 * read value back through setResult. Text jobs store raw strings line by line, while gallery, MUC,
 * payment and generic Serializable jobs use Java object streams, so a file must be read back by
 * the job type that wrote it. One lazily built static instance is shared, and shutdownInstance
 * drops it so the next getOrCreate starts a fresh queue.
 */
package com.jalletec.indoona.core.operation;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.analytics.Profiler;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.OperationQueue.Operation;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.parser.ContactParser;
import com.jalletec.indoona.core.util.JsonUtil;
import com.jalletec.indoona.core.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A processor for operations that read, write and delete files in the app's private storage.
 *
 */
public class StorageManager extends RetryingOperation {
	
	private static StorageManager instance;

	protected StorageManager() {
		super(1);
	}
	
	/**
	 * Returns the current shared instance without creating one, so it gives null before the first
	 * getOrCreate and after shutdownInstance.
	 */
	public static StorageManager trimCompleted() {
		return instance;
	}
	
	/**
	 * Creates the single instance lazily. After shutdownInstance clears it, the next call builds a fresh
	 * one.
	 */
	public static StorageManager getOrCreate() {
		if(instance == null) {
			instance = new StorageManager();
		}
		
		return instance;
	}
	
	/**
	 * Shuts the instance down first, passing the callback on, and only then clears the static
	 * reference. A later getOrCreate therefore gets a new instance instead of the stopped one.
	 */
	public static void shutdownInstance(Handler callback) {
		if(instance != null) {
			instance.shutdown(callback);
			instance = null;
		}
	}
	
	/**
	 * Enqueues a job that the ClearFilesOperation branch of perform turns into emptying the whole
	 * getFilesDir directory, which takes every file that the operations below write.
	 */
	public void clearAll() {
		this.enqueue(new ClearFilesOperation(), null, null, null, 0l);
	}

	@Override
	protected boolean perform(final Operation<?,?> operation) {
	
		// Starts true, so branches that never assign it, such as delete and clear, report success
		// even when their file work did nothing.
		boolean result = true;
		
		if(operation instanceof ContactsWriteOperation) 
		{
			result = ((ContactsWriteOperation)operation).writeText();
			Logger.log("INDOONA3", "WRITE ContactsWriteOperation");
		} 
		else if (operation instanceof ContactsReadOperation) 
		{
			ContactsReadOperation rdo = (ContactsReadOperation)operation;
			// A missing or unreadable file gives null here, and readText records -1 or -2 in
			// error. An empty file gives an empty string, which is still handed to the parser.
			String contacts = rdo.readText();
			if(contacts != null) {
				rdo.setResult(ContactParser.parseContacts(JsonUtil.parseArray(contacts)));
				result = true;
			}
			else {
				result = false;
			}
			Profiler.getInstance().recordMilestone("ContactsReadOperation");
		}
		else if (operation instanceof ContactsDeleteOperation) 
		{
			ContactsDeleteOperation dfo = (ContactsDeleteOperation)operation;
			// Only the result value depends on the delete. The method's return stays true whether
			// or not the file existed.
			if(dfo.deleteFile()){
				dfo.setResult(false);
			}
			Logger.log("INDOONA3", "DELETE ContactsDeleteFileOperation");
		}
		else if (operation instanceof ThirdPartyContactsReadOperation) 
		{
			ThirdPartyContactsReadOperation rdo = (ThirdPartyContactsReadOperation)operation;
			String contacts = rdo.readText();
			if(contacts != null) {
				// The same parsed array feeds both parsers, one producing the address-book map and
				// the other the app list.
				JSONArray entries = JsonUtil.parseArray(contacts);
				ThirdPartyContactsReadOperation.ThirdPartyContactsData result_ = new ThirdPartyContactsReadOperation.ThirdPartyContactsData();
				result_.contacts = AppDirectoryParser.parseAddressBookEntries(entries);
				result_.entries  = AppDirectoryParser.parseApps(entries);
				rdo.setResult(result_);
			}
			else {
				result = false;
			}
			Profiler.getInstance().recordMilestone("ThirdPartyContactsReadOperation");
		}
		else if (operation instanceof PaymentTransactionWriteOperation) 
		{
			result = ((PaymentTransactionWriteOperation)operation).writeText();
		} 
		else if (operation instanceof PaymentTransactionReadOperation) 
		{
			PaymentTransactionReadOperation rdo = (PaymentTransactionReadOperation)operation;
			ChatTarget contacts = rdo.readPaymentParameters();
			if(contacts != null) {
				rdo.setResult(contacts);
				result = true;
			}
			else {
				result = false;
			}
		}
		else if (operation instanceof StickerFamilyReadOperation) 
		{
			StickerFamilyReadOperation rdo = (StickerFamilyReadOperation)operation;
			String contacts = rdo.readText();
			// Unlike the contacts branch, this uses isEmpty, so an empty sticker file is treated
			// as a failure just like a missing one.
			if(!TextUtils.isEmpty(contacts)) {
				rdo.setResult(JsonUtil.parseObject(contacts));
			}
			else {
				result = false;
			}
			Profiler.getInstance().recordMilestone("StickersCatalogReadOperation");
		}
		else if (operation instanceof MucReadOperation) 
		{
			MucReadOperation rdo = (MucReadOperation) operation;
			final Map<String, List<XmppUser>> data = rdo.readMuc();
			if(data != null)
				rdo.setResult(data);
			else 
				result = false;
			Logger.log("INDOONA3", "XMPP MUC ReadOperation");
		}
		else if (operation instanceof MucWriteOperation) 
		{
			MucWriteOperation wro = (MucWriteOperation) operation;
			result = wro.writeText();
			// On success the result is the same map that was written, taken back from the params,
			// so callers see the data without rereading the file.
			if(result)
				wro.setResult((Map<String, List<XmppUser>>) wro.getParams().get("OP_PARAM_KEY__SERIALIZATION__DATA"));
			Logger.log("INDOONA3", "XMPP MUC WriteOperation");
		}
		else if (operation instanceof GalleryWriteOperation) 
		{
			GalleryWriteOperation wro = (GalleryWriteOperation) operation;
			result = wro.writeText();
			if(result)
				wro.setResult(null);
			Logger.log("INDOONA3", "WRITE GalleryWriteOperation");
		}
		else if (operation instanceof GalleryReadOperation) 
		{
			GalleryReadOperation rdo = (GalleryReadOperation) operation;
			final List<Message2.TransferInfo> data = rdo.readGallery();
			if(data != null)
				rdo.setResult(data);
			else 
				result = false;
			Logger.log("INDOONA3", "READ GalleryReadOperation");
		}
		
		
		else if(operation instanceof TextWriteOperation) 
		{
			result = ((TextWriteOperation<?,?>)operation).writeText();
		}
		else if (operation instanceof SerializableReadOperation) 
		{
			SerializableReadOperation rdo = (SerializableReadOperation)operation;
			Serializable data = rdo.readSerializable();
			if(data != null)
				rdo.setResult(data);
			else 
				result = false;
		}
		else if (operation instanceof SerializableWriteOperation) 
		{
			SerializableWriteOperation wro = (SerializableWriteOperation)operation;
			result = wro.writeSerializable();
		}
		else if(operation instanceof ClearFilesOperation){
			// IOException from cleanDirectory is only printed, so this branch still returns true
			// when some files could not be removed.
			Context context = Indoona.getAppContext();
			File root_dir = context.getFilesDir();
			try {
				org.apache.commons.io.FileUtils.cleanDirectory(root_dir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			result = false;
		}
		
		return result;
	}

	public static class ClearFilesOperation extends Operation<Void, Void> {

		public ClearFilesOperation() {
			// Builds the job with op code 529 and no params. getExpirySeconds returns 0 for it,
			// against 10 for the file jobs below.
			super(529, 0, null);
		}
		
		@Override
		public int getExpirySeconds() {
			return 0;
		}
	}
	
	public static abstract class TextWriteOperation<R,P> extends RetryableOperation<R, Void> 
	{
		public TextWriteOperation(int opCode, final String file, final Object data) {
			// The anonymous HashMap subclass fills the params at construction, and writeText, or
			// an override, later reads both keys back.
			super(opCode, 0, new HashMap<String, Object>() {
				{
					put("OP_PARAM_KEY__SERIALIZATION__FILENAME", file);
					put("OP_PARAM_KEY__SERIALIZATION__DATA", data);
				}
			});
		}
		@Override
		protected boolean shouldRetry() {
			// Writers ask for a retry on any failure, while FileReadOperation and the Serializable
			// jobs ask only when error is -2.
			return true;
		}
		@Override
		protected long getRetryDelay(int retries) {
			return 500;
		}
		@Override
		protected int getMaxRetries() {
			return 1;
		}
		@Override
		public int getExpirySeconds() {
			return 10;
		}
		/**
		 * Casts the payload to String, so a subclass that stores another type must override this,
		 * as the gallery, MUC and payment writers do. openFileOutput in MODE_PRIVATE replaces any
		 * existing content of the file.
		 */
		public boolean writeText() 
		{
			boolean result = true;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			String data = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__DATA");
			OutputStreamWriter fout;
			try {
				fout =
						new OutputStreamWriter(Indoona.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
				fout.write(data);
				fout.close();
			}
			catch (IOException ex) {
				Logger.warn("Exception", "File write failed: " + ex.toString());
				result = false;
			}
			return result;
		}

		
	}
	
	/**
	 * Read-side base: it stores only the file name, and subclasses either use readText for text
	 * files or add their own object-stream readers.
	 */
	public static abstract class FileReadOperation<R, E> extends RetryableOperation<R, Integer> 
	{
		public FileReadOperation(int opCode, final String filename){
			super(opCode, 0, new HashMap<String, Object>(){
				{ put("OP_PARAM_KEY__SERIALIZATION__FILENAME", filename); }
			});
		}
		@Override
		protected boolean shouldRetry() {
			// Only an I/O failure (-2) asks for a retry. A missing file (-1) does not, since
			// trying again would find the same absence.
			return error != null && error.intValue() == -2;
		}
		@Override
		protected long getRetryDelay(int retries) {
			return 500;
		}
		@Override
		protected int getMaxRetries() {
			return 1;
		}
		@Override
		public int getExpirySeconds() {
			return 10;
		}
		public String readText(){
			String ret = null;;
			String key = null;
			try 
			{
				key = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
				InputStream inputStream = Indoona.getAppContext().openFileInput(key);
				if (inputStream != null) {
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	 				StringBuilder stringBuilder = new  StringBuilder();

 					String receiveString;
 					// readLine drops the line terminators, so a file holding "[1,\n2]" comes back
 					// as "[1,2]". This is harmless for the JSON these files hold but changes
 					// multi-line text.
 					while ((receiveString = bufferedReader.readLine()) != null) {
 						stringBuilder.append(receiveString);
 					}
 					inputStream.close();
 					ret = stringBuilder.toString();
 				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own code of -1 rather than -2.
				this.error = -1;
			} catch (IOException e) {
				this.error = -2;
				Logger.error("INDOONA3", "Serialization, can not read file: "  + key);
			}
			
			return ret;
		}
		
		/**
		 * Checks whether the contacts file can be opened.
		 */
		public static boolean exists(){
			// It is static and always opens the fixed contacts file, whatever file name an
			// operation instance was built with.
			boolean result = false;
			try {
				FileInputStream inputStream = Indoona.getAppContext().openFileInput("indoona_contacts");
				if(inputStream != null){
					result = true;
				}
			} catch (FileNotFoundException e) {}
			return result;			
		}
	}
	
	/**
	 * Op code 524 over the same file name that ContactsWriteOperation (523) writes and
	 * ContactsDeleteOperation (525) removes.
	 */
	public static class ContactsReadOperation extends FileReadOperation<List<Person>, Void> {
		public ContactsReadOperation() {
			super(524, "indoona_contacts");
		}

	}
	
	public static class StickerFamilyReadOperation extends FileReadOperation<JSONObject, Void> {
		public StickerFamilyReadOperation() {
			super(526, "sticker_family_list");
		}

	}
	
	
	/**
	 * Generic Write Operation.
	 */
	public static class SerializableWriteOperation extends RetryableOperation<Serializable, Integer> {
		
		/**
		 * The payload must be Serializable, and everything it refers to must be serializable too,
		 * or writeObject fails and the catch blocks below record error -2.
		 */
		public SerializableWriteOperation(int opCode, final String file, final Serializable data) {
			super(opCode, 0, new HashMap<String, Object>() {
				{
					put("OP_PARAM_KEY__SERIALIZATION__FILENAME", file);
					put("OP_PARAM_KEY__SERIALIZATION__DATA", data);
				}
			});
		}

		@Override
		protected boolean shouldRetry() {
			// Same rule as the readers: -1 for an unopenable file is final, and -2 for a stream or
			// other failure may be retried.
			return error != null && error.intValue() == -2;
		}

		/**
		 * @see com.jalletec.indoona.core.operation.OperationQueue.Operation#getExpirySeconds()
		 */
		@Override
		public int getExpirySeconds() {
			return 10;
		}

		/**
		 * @see com.jalletec.indoona.core.operation.RetryingOperation.RetryableOperation#getRetryDelay(int)
		 */
		@Override
		protected long getRetryDelay(int retries) {
			return 500;
		}

		/**
		 * @see com.jalletec.indoona.core.operation.RetryingOperation.RetryableOperation#getMaxRetries()
		 */
		@Override
		protected int getMaxRetries() {
			return 1;
		}

		public boolean writeSerializable() {
			boolean result = true;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			Logger.log("SerializationWriteSerializableOperation",  "writing to file: " + filename);
			Serializable data = (Serializable)getParams().get("OP_PARAM_KEY__SERIALIZATION__DATA");

			ObjectOutputStream oout;
			try {
				// openFileOutput replaces the old file, so after a failed write the file may hold
				// a partial stream that a later read rejects.
				oout = new ObjectOutputStream(Indoona.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
				oout.writeObject(data);
				oout.close();
			} catch (FileNotFoundException e1) {
				result = false;
				this.error = -1;
			} catch (IOException e) {
				result = false;
				this.error = -2;
				Logger.error("INDOONA3", "Serialization, Can not write file: "  + filename);
			} catch (Exception e) {
				result = false;
				this.error = -2;
				Logger.log("INDOONA3", "Serialization, Can not write file: "  + filename);
			}
			return result;
		}
	}
	/**
	 * Generic Read Operation.
	 */
	public static class SerializableReadOperation extends RetryableOperation<Serializable, Integer> 
	{
		public SerializableReadOperation(int opCode, final String file) {
			super(opCode, 0, new HashMap<String, Object>() {
				{
					put("OP_PARAM_KEY__SERIALIZATION__FILENAME", file);
				}
			});
		}
		
		@Override
		protected boolean shouldRetry() {
			return error != null && error.intValue() == -2;
		}

		/**
		 * @see com.jalletec.indoona.core.operation.OperationQueue.Operation#getExpirySeconds()
		 */
		@Override
		public int getExpirySeconds() {
			return 10;
		}

		/**
		 * @see com.jalletec.indoona.core.operation.RetryingOperation.RetryableOperation#getRetryDelay(int)
		 */
		@Override
		protected long getRetryDelay(int retries) {
			return 500;
		}

		/**
		 * @see com.jalletec.indoona.core.operation.RetryingOperation.RetryableOperation#getMaxRetries()
		 */
		@Override
		protected int getMaxRetries() {
			return 1;
		}

		/**
		 * Returns null on any failure. Only a missing file (-1) or a plain I/O error (-2) sets
		 * error, so corrupt data or an unknown class gives null without a retry.
		 */
		public Serializable readSerializable() 
		{
			Serializable result = null;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			Logger.log("SerializationReadSerializableOperation",  "reading from file: " + filename);
			try {
				FileInputStream fin = Indoona.getAppContext().openFileInput(filename);
				if(fin != null){
					ObjectInputStream oin = new ObjectInputStream(fin);
					Object data_ = oin .readObject();
					if(data_ instanceof Serializable)
						result = (Serializable) data_;
					oin.close();
					
				}
				fin.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				this.error = -1;
			} catch (IOException e) {
				this.error = -2;
				Logger.error("INDOONA3", "Serialization, can not read file: "  + filename);
			} 
			return result;
		}
	}
	
	public static class ThirdPartyContactsReadOperation extends FileReadOperation<ThirdPartyContactsReadOperation.ThirdPartyContactsData, Void> {
		
		/**
		 * Both fields come from one JSON array in the third_party_contacts file: a map of contact
		 * profiles and a list of app profiles.
		 */
		public static class ThirdPartyContactsData {
			public Map<String, ContactProfile> contacts;
			public ArrayList<Profile> entries;
		}
		
		public ThirdPartyContactsReadOperation() {
			// Op code 507 reads the file that ThirdPartyContactsWriteOperation (508) writes.
			super(507, "third_party_contacts");
		}

	}
	
	public static class ThirdPartyContactsWriteOperation extends TextWriteOperation<Void, Void> {
	
		public ThirdPartyContactsWriteOperation(String text) {
			// The text is stored as is by the inherited writeText, which perform reaches through
			// the generic TextWriteOperation branch.
			super(508, "third_party_contacts", text);
		}
		
	}
	

	public static class ContactsWriteOperation extends TextWriteOperation<Void, Void> {
		public ContactsWriteOperation(String contacts) {
			super(523, "indoona_contacts", contacts);
		}
	}
	
	public static class StickerFamilyWriteOperation extends TextWriteOperation<Void, Void> {
		public StickerFamilyWriteOperation(String familyList) {
			super(527, "sticker_family_list", familyList);
		}
	}
	
	/**
	 * Removes the contacts file through Context.deleteFile, the same file name that the contacts
	 * reader and writer use.
	 */
	public static class ContactsDeleteOperation extends FileDeleteOperation{
		public ContactsDeleteOperation(){
			super(525, "indoona_contacts");
		}
	}
	
	public static abstract class FileDeleteOperation extends RetryableOperation<Boolean, Boolean>{
		public FileDeleteOperation(int opCode, final String key){
			super(opCode, 0, new HashMap<String, Object>() {
				{
					put("OP_PARAM_KEY__SERIALIZATION__FILENAME", key);
				}
			});
		}
		@Override
		protected boolean shouldRetry() {
			// Any delete failure may be retried, but perform returns true for this job, so the
			// retry path only depends on how RetryingOperation uses the result.
			return true;
		}
		@Override
		protected long getRetryDelay(int retries) {
			return 500;
		}
		@Override
		protected int getMaxRetries() {
			return 1;
		}
		@Override
		public int getExpirySeconds() {
			return 10;
		}
		public boolean deleteFile() 
		{
			boolean result = true;
			String key = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			// deleteFile returns false when no file of that name exists, which perform reflects
			// only in the operation's result, not in its return value.
			result = Indoona.getAppContext().deleteFile(key);
			return result;
		}
		
	}

	
	
	public static class GalleryWriteOperation extends TextWriteOperation<List<Message2.TransferInfo>, Void>
	{

		public GalleryWriteOperation(List<Message2.TransferInfo> data, String key) {
			// The key is appended to the file name, so each key gets its own gallery file, and
			// GalleryReadOperation must be built with the same key to find it.
			super(503, "chat_gallery_"+key, data);
		}
		
		/**
		 * Writes the list as a serialized object rather than text. The list and its TransferInfo
		 * entries must be serializable, or writeObject throws and this returns false.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean writeText() 
		{
			boolean result = true;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			Logger.log("ListWriteOperation",  "writing to file: " + filename);
			List<Message2.TransferInfo> data = (List<Message2.TransferInfo>)getParams().get("OP_PARAM_KEY__SERIALIZATION__DATA");
			ObjectOutputStream oout;
			try {
				oout = new ObjectOutputStream(Indoona.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
				oout.writeObject(data);
				oout.close();
			} catch (FileNotFoundException e1) {
				result = false;
				e1.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			} 
			return result;
		}

		
	}

	public static class GalleryReadOperation extends FileReadOperation<List<Message2.TransferInfo>, Void> 
	{

		public GalleryReadOperation(String key){
			super(504, "chat_gallery_"+key);
		}
		/**
		 * Expects an object stream written by GalleryWriteOperation. Anything that is not a List
		 * comes back as null, and the element type is not checked.
		 */
		public List<Message2.TransferInfo> readGallery() 
		{
			List<Message2.TransferInfo> result = null;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			Logger.log("ListReadOperation",  "reading from file: " + filename);
			try {
				FileInputStream fin = Indoona.getAppContext().openFileInput(filename);
				if(fin != null){
					ObjectInputStream oin = new ObjectInputStream(fin);
					final Object data_ = oin .readObject();
					if(data_ instanceof List<?>){
						result = (List<Message2.TransferInfo>) data_;
					}
					oin.close();
					
				}
				fin.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/////////////////////////////////////////////////////////////////////
	// MUC Users Write Operation
	////////////////////////////////////////////////////////////////////

	
	public static class MucWriteOperation extends TextWriteOperation<Map<String, List<XmppUser>>, Void>
	{

		/**
		 * Uses op code 503, the same number GalleryWriteOperation passes, and the single file
		 * muc_users for every call, so each write replaces the whole stored map.
		 */
		public MucWriteOperation(Map<String, List<XmppUser>> data) {
			super(503, "muc_users", data);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean writeText() 
		{
			boolean result = true;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			Logger.log("MapWriteOperation",  "writing to file: " + filename);
			Map<String, List<XmppUser>> data = (Map<String, List<XmppUser>>)getParams().get("OP_PARAM_KEY__SERIALIZATION__DATA");
			ObjectOutputStream oout;
			try {
				oout = new ObjectOutputStream(Indoona.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
				oout.writeObject(data);
				oout.close();
			} catch (FileNotFoundException e1) {
				result = false;
				e1.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			} 
			return result;
		}

		
	}

	public static class MucReadOperation extends FileReadOperation<Map<String, List<XmppUser>>, Void> 
	{

		public MucReadOperation(){
			super(502, "muc_users");
		}
		/**
		 * Returns null for a missing or unreadable file and for any stored object that is not a
		 * HashMap.
		 */
		public Map<String, List<XmppUser>> readMuc() 
		{
			Map<String, List<XmppUser>> result = null;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			Logger.log("MapReadOperation",  "reading from file: " + filename);
			try {
				FileInputStream fin = Indoona.getAppContext().openFileInput(filename);
				if(fin != null){
					ObjectInputStream oin = new ObjectInputStream(fin);
					final Object data_ = oin .readObject();
					// Checks for HashMap rather than Map, so a map written by MucWriteOperation of
					// another Map type reads back as null.
					if(data_ instanceof HashMap<?, ?>){
						result = (HashMap<String, List<XmppUser>>) data_;
					}
					oin.close();
					
				}
				fin.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	public static class PaymentTransactionWriteOperation extends TextWriteOperation<ChatTarget, Void>
	{

		public PaymentTransactionWriteOperation(final ChatTarget paymentParameters) {
			// Op code 537 writes the file that PaymentTransactionReadOperation (538) reads back.
			super(537, "payment_transaction_parameters", paymentParameters);
		}
		
		/**
		 * Stores the ChatTarget as a serialized object. A missing-file error is swallowed without
		 * logging, and other I/O errors are printed, both giving false.
		 */
		@Override
		public boolean writeText() 
		{
			boolean result = true;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			ChatTarget data = (ChatTarget) getParams().get("OP_PARAM_KEY__SERIALIZATION__DATA");
			ObjectOutputStream oout;
			try {
				oout = new ObjectOutputStream(Indoona.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
				oout.writeObject(data);
				oout.close();
			} catch (FileNotFoundException e1) {
				result = false;
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			} 
			return result;
		}
	}

	public static class PaymentTransactionReadOperation extends FileReadOperation<ChatTarget, Void> 
	{
		public PaymentTransactionReadOperation(){
			super(538, "payment_transaction_parameters");
		}
		
		/**
		 * Reads one serialized ChatTarget back. Any other stored object, a missing file or a
		 * stream error gives null, which perform reports as a failed operation.
		 */
		public ChatTarget readPaymentParameters() 
		{
			ChatTarget result = null;
			String filename = (String)getParams().get("OP_PARAM_KEY__SERIALIZATION__FILENAME");
			try {
				FileInputStream fin = Indoona.getAppContext().openFileInput(filename);
				if(fin != null){
					ObjectInputStream oin = new ObjectInputStream(fin);
					final Object data_ = oin .readObject();
					if(data_ instanceof ChatTarget){
						result = (ChatTarget) data_;
					}
					oin.close();
				}
				fin.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}


	}




	
}
