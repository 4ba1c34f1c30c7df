package com.evdelix.orderlycalls.db;

/**
 * What a DatabaseService connects with: the JDBC driver class, url and
 * credentials, and a name for the logs.
 */
public class DatabaseSettings {
	String name;
	String driver;
	String url;
	String username;
	String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
