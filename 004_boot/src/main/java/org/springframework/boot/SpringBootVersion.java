package org.springframework.boot;

/**
 * The version of the Spring Boot codebase.
 *
 */
public final class SpringBootVersion {

	private SpringBootVersion() {
	}

	/**
	 * Return the full version string of the present Spring Boot codebase.
	 * @return the version of Spring Boot
	 */
	public static String getVersion() {
		// Returns a fixed literal rather than reading the jar manifest.
		return "2.7.18-spring-boot-2.7.32";
	}

}
