/*
 * Holds a teacher's user id, phone number, password, nickname and name.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class TeacherBean {
    public String userId;
    public String phoneNumber;
    public String password;
    public String nickname;
    public String name;
}
