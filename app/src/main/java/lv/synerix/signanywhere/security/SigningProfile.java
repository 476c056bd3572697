/*
 * Plain holder of a profile id and name. createDefault returns a new instance with DEFAULT_ID on
 * each call, so default profiles are matched by id rather than by identity.
 */
package lv.synerix.signanywhere.security;

public class SigningProfile {

	public static long DEFAULT_ID = 1461;
	private long id;
	private String name;
	
	public static SigningProfile createDefault() {
		SigningProfile profile = new SigningProfile();
		profile.setId(DEFAULT_ID);
		profile.setName("Viedkarte");
		return profile;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
