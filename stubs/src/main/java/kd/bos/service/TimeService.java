// Stand-in for the host platform's class of this name: the server time service handed to FilterBuilder (no member
// is called).
package kd.bos.service;

public class TimeService {
}
