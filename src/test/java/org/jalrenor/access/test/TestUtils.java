/*
 * Static helpers for tests: RSA keys and short-lived self-signed certificates, an emptied
 * temporary directory per test class, logback level swapping, clock-aligned sleeps and suppliers
 * with a readable toString.
 */
package org.jalrenor.access.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.LoggerFactory;

public class TestUtils {

    @SneakyThrows
    public static KeyPair generateKeyPair() {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @SneakyThrows
    public static X509Certificate createCertificate(KeyPair keyPair) {
        X500Name name = new X500Name("CN=test");
        long now = System.currentTimeMillis();
        // The serial number is the current epoch millis, and the certificate is valid from one
        // minute ago to 24 hours (86_400_000 ms) ahead. Issuer and subject are the same name, so
        // it is self-signed.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 86_400_000L), name, keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @SneakyThrows
    public static File createCleanTestDir(Class<?> testClass) {
        File dir = new File(FileUtils.getTempDirectory(), testClass.getSimpleName());
        // Deleting before creating leaves the directory empty even if an earlier run left files in
        // it.
        FileUtils.deleteDirectory(dir);
        FileUtils.forceMkdir(dir);
        return dir;
    }

    @SneakyThrows
    public static void cleanDir(File dir) {
        FileUtils.cleanDirectory(dir);
    }

    public static Level replaceLoggerLevel(String loggerName, Level level) {
        Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
        // Logback gives null here when the logger only inherits its level, so passing the returned
        // value back restores that inheritance.
        Level previous = logger.getLevel();
        logger.setLevel(level);
        return previous;
    }

    /**
     * Sleeps until offsetMillis past the next whole second (a negative offset: that much before it).
     */
    @SneakyThrows
    public static void waitForNextRoundSecond(long offsetMillis) {
        long now = System.currentTimeMillis();
        // For example, now = 12_345 and offset 100 give 13_100, a 755 ms sleep. An offset of -1200
        // gives 11_800, which is already past.
        long target = (now / 1000 + 1) * 1000 + offsetMillis;
        // A target at or before now moves one second on. For example, 11_800 becomes 12_800, a 455
        // ms sleep, so the sleep is never zero or negative.
        if (target <= now) {
            target += 1000;
        }
        Thread.sleep(target - now);
    }

    @SneakyThrows
    public static void sleepSince(long millis, long startMillis) {
        // If the time since startMillis already exceeds millis, left is zero or negative and no
        // sleep happens.
        long left = startMillis + millis - System.currentTimeMillis();
        if (left > 0) {
            Thread.sleep(left);
        }
    }

    public static <T> Supplier<T> namedSupplierOf(T value, String name) {
        // The supplier's toString returns the given name instead of the default identity text, so
        // it prints readably.
        return new Supplier<>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
