package com.telledex.dpc.common;

/**
 * Immutable version with a major of at least 1 and minor and patch level of at least 0.
 */
public class Version
{
	private final int major;
	private final int minor;
	private final int patchLevel;
	
	/**
	 * Out-of-range parts are clamped, not rejected, e.g. (0, -1, 5) becomes 1.0.5.
	 */
	public Version(int major, int minor, int patchLevel)
	{
		if (minor < 0) minor = 0;
		if (patchLevel < 0) patchLevel = 0;
		if (major < 1) major = 1; // Major version cannot be 0 or smaller
		
		this.major = major;
		this.minor = minor;
		this.patchLevel = patchLevel;
	}
	
	public static Version StringToVersion(String version)
	{
		// Split at dots; two to four parts are accepted, a fourth part is ignored.
		String[] parts = version.split("\\.");
		Version ltr_Version = null;
		
		try
		{
			// Any other number of parts, or a part that is not an integer, yields null, so callers
			// must check the result.
			switch (parts.length)
			{
				case 2:
					ltr_Version = new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0);
					break;
				case 3:
				case 4: // Handling possible 4th version number - we just concentrate on the 3 major ones here
					ltr_Version = new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					break;
			}
		} catch (Exception e)
		{
			ltr_Version = null;
		}
		
		return ltr_Version;
	}
	
	/**
	 * Returns 0 when equal, 1 when this version is newer and -1 otherwise; a null argument throws.
	 */
	public int compareVersion(Version compareToVersion)
	{
		int result = -1;
		if (major == compareToVersion.major
				&& minor == compareToVersion.minor
				&& patchLevel == compareToVersion.patchLevel)
		{
			result = 0;
		} else if (major > compareToVersion.major
				|| (major == compareToVersion.major && minor > compareToVersion.minor)
				|| (major == compareToVersion.major && minor == compareToVersion.minor && patchLevel > compareToVersion.patchLevel))
		{
			result = 1;
		}
		return result;
	}
	
	public int getMajor()
	{
		return major;
	}
	
	public int getMinor()
	{
		return minor;
	}
	
	public int getPatchLevel()
	{
		return patchLevel;
	}
}
