package com.telledex.dpc.common;

import android.app.Activity;
import android.content.Context;

import com.telledex.dpc.rest.DataTransferObjects.AndroidAppConfigurationFile;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.google.common.base.Joiner;
import com.google.common.io.Files;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.tinylog.Logger;

/**
 * Some util methods for file handling
 */

public class FileUtil
{
	/**
	 * Absence of this file and FILENAME_APPS_WITH_LAUNCH_INTENT is logged at info level, not as an
	 * error, by readFromFile.
	 */
	public static final String FILENAME_PERMISSIONS_JSON = "Permissions.json";
	public static final String FILENAME_APPS_WITH_LAUNCH_INTENT = "AppsWithLaunchIntent.json";
	public static final String FILENAME_WIFI_CONFIGURATIONS_JSON = "WiFiConfigurations.json";
	public static final String FILENAME_JOB_JSON = "GetJob.json";

	public static final String DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE = "DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html";

	private Context appContext;
	
	public FileUtil(Context context)
	{
		// Keep reference to the Application context, since FileUtil can be instantiated with an activity context.
		if (context instanceof Activity) {
			context = context.getApplicationContext();
		}
		appContext = context;
	}
	
	/**
	 * Delete given file from context
	 * @param fileName name of file
	 */
	public void deleteFile(String fileName)
	{
		// Any failure is only logged; the boolean from deleteFile, which is false for a missing
		// file, is discarded.
		try
		{
			appContext.deleteFile(fileName);
		} catch (Exception e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Exact, case-sensitive name match by a linear scan of the app's private files directory.
	 */
	public boolean fileExists(String fileName) {
		boolean retValue = false;
		String[] fileList = appContext.fileList();
		for (String file: fileList) {
			if (file.equals(fileName) ) {
				retValue = true;
				break;
			}
		}

		return retValue;
	}

	/**
	 * Read JSON file from context and convert it to object
	 * @param context context holding the file
	 * @param fileName name of the file contains JSON
	 * @param valueType type of resulting object
	 * @param <T> return type
	 * @return parsed object when successful, a default instance or null otherwise
	 */
	public static <T> T readFromFile(Context context, String fileName, Class<T> valueType)
	{
		// A missing or empty file gives "", which Gson parses to null without throwing, so the
		// caller gets null, not a default instance. Only malformed JSON yields the default
		// instance.
		return GsonUtil.fromJson(readFromFile(context, fileName), valueType);
	}
	
	/**
	 * Read JSON file from context and convert it to object
	 * @param context context holding the file
	 * @param fileName name of the file contains JSON
	 * @param type gson type of resulting object
	 * @param <T> return type
	 * @return new instance of class when successful, null otherwise
	 */
	public static <T> T readFromFile(Context context, String fileName, Type type)
	{
		// Returns null for a missing file or any parse failure.
		return GsonUtil.fromJson(readFromFile(context, fileName), type);
	}

	/**
	 * Open file from context as stream
	 * @param fileName name of target file
	 * @return stream of file content, null when something failed
	 */
	public InputStream readStreamFromFile(String fileName)
	{
		InputStream inputStream = null;

		try
		{
			inputStream = appContext.openFileInput(fileName);
		}
		catch(Exception e)
		{
			Logger.error(e);
		}
		return inputStream;
	}

	/**
	 * Read file from context and get its content as String
	 * @param fileName name of target file
	 * @return String of file content, empty when something failed
	 */
	public String readFromFile(String fileName)
	{
		return readFromFile(appContext, fileName);
	}

	/**
	 * Never throws; any failure leaves the result as "".
	 */
	public static String readFromFile(Context context, String fileName)
	{
		Logger.info("Read from file: " + fileName);

		String content = "";

		try
		{
			content = readFromFileInputStream(context, fileName);
		}
		catch (FileNotFoundException permissionException)
		{
			if (fileName.equals(FILENAME_PERMISSIONS_JSON) || fileName.equals(FILENAME_APPS_WITH_LAUNCH_INTENT)) {
				Logger.info(fileName + " not found");
			} else {
				Logger.error(permissionException);
			}
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		return content;
	}

	/**
	 * Guava's readLines strips every line terminator, so joining with "\n" normalizes endings and
	 * drops a trailing newline: "a\r\nb\n" becomes "a\nb".
	 */
	private static String readFromFileInputStream(Context context, String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);

		List<String> lines = Files.readLines(file, StandardCharsets.UTF_8);
		return Joiner.on("\n").join(lines);
	}

	/**
	 * Transform given object to JSON and save as file in given context
	 * @param fileName name of target file
	 * @param obj JSON will be created from this object
	 * @param type type of JSON object
	 * @return true when success, false otherwise
	 */
	public boolean saveToFile(String fileName, Object obj, Type type)
	{
		return saveToFile(appContext, fileName, obj, type);
	}

	/**
	 * An empty JSON string means serialization failed in GsonUtil; the file is then left untouched
	 * and false is returned.
	 */
	public static boolean saveToFile(Context context, String fileName, Object obj, Type type)
	{
		String json = GsonUtil.toJson(obj, type);

		if (!json.isEmpty()) {
			return saveToFile(context, fileName, json);
		}

		return false;
	}

	
	/**
	 * Save given string to file in given context
	 * @param fileName name of target file
	 * @param content string content to put in file
	 * @return true when success, false otherwise
	 */
	public boolean saveToFile(String fileName, String content)
	{
		return saveToFile(appContext, fileName, content);
	}

	/**
	 * MODE_PRIVATE truncates an existing file, so this replaces, never appends. Any exception
	 * makes it return false.
	 */
	public static boolean saveToFile(Context context, String fileName, String content)
	{
		Logger.info("Save to file: " + fileName);

		boolean success = false;

		try
		{
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			if(outputStream == null)
			{
				Logger.error("Could not open file output stream on saveToFile call.");
			}

			OutputStreamWriter outStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
			outStreamWriter.write(content);
			outStreamWriter.close();
			success = true;
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		return success;
	}

	
	/**
	 * Save given byte content to file in given context
	 * @param fileName name of target file
	 * @param contentDecoded byte content to put in file
	 * @return true when success, false otherwise
	 */
	public boolean saveToFile(String fileName, byte[] contentDecoded)
	{
		Logger.info("Save to file: " + fileName);

		boolean success = false;

		try
		{
			FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			DataOutputStream outputStream = new DataOutputStream(fos);
			
			outputStream.write(contentDecoded); 
			outputStream.close();
			success = true;
			
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		return success;
	}




	/**
	 * Each file is tried independently, so one failure does not stop the rest. The error code
	 * stays JobHasFailedSteps once set, and DetailedError keeps only the last failure's message.
	 */
	public static AndroidJobstepResult createConfigurationFiles(ArrayList<AndroidAppConfigurationFile> configurationFiles){
		AndroidJobstepResult jobstepResult = new AndroidJobstepResult();

		jobstepResult.ErrorCodeForStep = ErrorCode.OK;
		for(AndroidAppConfigurationFile file : configurationFiles){
			try {
				// destinationPath is used as given, so files may land outside the app's private
				// directory.
				String filePath = file.destinationPath + File.separator + file.fileName;
				trySaveToFileAndCreateNewDirectories(filePath, file.configurationData);
				Logger.info("App configuration file successfully saved. " + filePath);
			} catch(Exception e){
				jobstepResult.DetailedError = "Creating app configuration file failed: " + e.getLocalizedMessage() + " Check the destination path in the app configuration";
				jobstepResult.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
				Logger.error("Error by creating file '" + file.fileName + "' with exception: " + e.getMessage());
			}
		}
		return jobstepResult;
	}






	private static void trySaveToFileAndCreateNewDirectories(String filePath, String fileContent) throws Exception {
		File file = new File(filePath);
		// The result of mkdirs() is ignored because it is false when the directory already exists;
		// existence is checked next instead.
		Objects.requireNonNull(file.getParentFile()).mkdirs();
		if (!file.getParentFile().exists()) {
			throw new Exception("The directory could not be created.");
		}
		// createNewFile() returns false for an existing file, so existence is checked afterwards
		// instead of the return value.
		file.createNewFile();

		if (!file.exists()) {
			throw new Exception("The file could not be created");
		}

		// append=false truncates any previous content.
		FileOutputStream outputStream = new FileOutputStream(file, false);
		OutputStreamWriter outStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		outStreamWriter.write(fileContent);
		outStreamWriter.close();
	}
}
