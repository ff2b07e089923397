// Stand-in for the host platform's class of this name: the user service handed to FilterBuilder (no member is called).
package kd.bos.servicehelper.user;

public class UserService {
}
