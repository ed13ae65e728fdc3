// Stand-in for the engagement SDK's user profile; libkonywrapper only hands it over.
package semusi.model.user;

public class User {
}
