// Stand-in for the host's UserService, handed to a FilterBuilder.
package kd.bos.servicehelper.user;

public class UserService {
}
