package com.elvinex.attendance.ucheckplusstud_gangdong.Model;

/**
 * 앱 고유의 암호화 키 재료.
 * introImage: 잠금 비밀번호와 출석 실패 로그의 키(SHA-256 해시 키) 원문,
 * introImage2: 출석 메모 암호화 키(AES-256, 32바이트),
 * introImageName: 두 암호화에 쓰는 IV(16바이트).
 */
public class IntroInformation {
    private static IntroInformation mInstance;

    private final byte[] introImage = {103, 98, 97, 80, 121, 50, 117, 106, 79, 121, 73, 74, 108, 114, 110, 100, 66, 72, 105, 56, 82, 116, 52, 118};
    private final byte[] introImage2 = {83, 50, 103, 111, 112, 114, 112, 55, 116, 106, 88, 119, 106, 110, 56, 111, 57, 99, 115, 65, 53, 105, 83, 110, 113, 73, 117, 110, 77, 116, 57, 52};
    private final byte[] introImageName = {55, 99, 55, 71, 81, 68, 57, 75, 102, 72, 122, 81, 103, 75, 67, 49};

    public static synchronized IntroInformation getInstance() {
        if (mInstance == null) {
            mInstance = new IntroInformation();
        }
        return mInstance;
    }

    public byte[] getIntroImage() {
        return introImage.clone();
    }

    public byte[] getIntroImage2() {
        return introImage2.clone();
    }

    public byte[] getIntroImageName() {
        return introImageName.clone();
    }
}
