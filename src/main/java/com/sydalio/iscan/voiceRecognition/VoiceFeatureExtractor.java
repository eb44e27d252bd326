/*
 * Reduces 16-bit PCM samples to a fixed 26-value vector: the mean and standard deviation of 13
 * MFCC-style coefficients over all frames. extractFeatures normalizes and pre-emphasizes the
 * samples, then cuts 512-sample frames every 256 samples. It then runs the static stages
 * applyHammingWindow, computePowerSpectrum, applyMelFilterbank and logTransform in that order,
 * followed by a cosine transform and per-coefficient statistics. Each stage returns a new array,
 * and any exception in the chain yields an all-zero vector instead of propagating.
 */
package com.sydalio.iscan.voiceRecognition;

public class VoiceFeatureExtractor {
    /**
     * sampleRate only moves the mel filter edges; frame length and transform size stay 512
     * whatever the rate.
     */
    public float[] extractFeatures(short[] audioData, int sampleRate) {
        try {
            // 1. 归一化
            float[] normalized = new float[audioData.length];
            float max = 0.0F;

            // 寻找音频的最大振幅值
            for(short s : audioData) {
                // Math.abs works on the int-widened sample, so -32768 gives 32768 rather than
                // overflowing.
                max = Math.max(max, Math.abs(s));
            }

            // 归一化音频数据
            if (max > 0.0F) {
                for(int i = 0; i < audioData.length; i++) {
                    // Scales so the loudest sample has magnitude 1, e.g. samples {1000, -2000}
                    // become {0.5, -1.0}; all-silent input stays all zeros.
                    normalized[i] = audioData[i] / max;
                }
            }

            // 预加重
            float[] preEmphasized = new float[normalized.length];
            // An empty input throws here, which lands in the catch and returns zeros.
            preEmphasized[0] = normalized[0];
            for(int j = 1; j < normalized.length; j++) {
                // Subtracts 0.97 of the previous sample, boosting high frequencies; the first
                // sample has no predecessor and is copied unchanged.
                preEmphasized[j] = normalized[j] - 0.97f * normalized[j - 1];
            }

            // 2. 分帧
            int frameSize = 512;
            int frameStep = 256;
            // For 16000 samples, (16000 - 512) / 256 + 1 = 61 frames, and samples past the last
            // full frame are dropped. Any input shorter than 512 samples ends in an exception
            // further on, and so in the all-zero result.
            int frameCount = (preEmphasized.length - frameSize) / frameStep + 1;
            float[][] frames = new float[frameCount][frameSize];
            for(int j = 0; j < frameCount; ++j) {
                System.arraycopy(preEmphasized, j * frameStep, frames[j], 0, frameSize);
            }

            // 3. 加窗
            float[][] windowed = applyHammingWindow(frames);

            // 4. 计算功率谱
            float[][] powerSpectrum = computePowerSpectrum(windowed);

            // 5. 应用Mel滤波器组
            float[][] melSpectrum = applyMelFilterbank(powerSpectrum, sampleRate);

            // 6. 对数变换
            float[][] logMelSpectrum = logTransform(melSpectrum);

            // 7. 计算MFCC
            float[][] mfcc = new float[logMelSpectrum.length][13]; // 取前13个MFCC系数
            for(int frameIdx = 0; frameIdx < logMelSpectrum.length; ++frameIdx) {
                // Unscaled cosine transform over the 26 log-mel values per frame; at mfccIdx 0 the
                // cosine is 1, so coefficient 0 is just the sum of the log energies.
                for(int mfccIdx = 0; mfccIdx < mfcc[0].length; ++mfccIdx) {
                    float sum = 0.0F;
                    for(int filterIdx = 0; filterIdx < logMelSpectrum[0].length; ++filterIdx) {
                        sum = (float)(Math.cos(((double)filterIdx + 0.5) * ((double)mfccIdx * Math.PI) / (double)logMelSpectrum[0].length) * (double)logMelSpectrum[frameIdx][filterIdx] + sum);
                    }
                    mfcc[frameIdx][mfccIdx] = sum;
                }
            }

            // 8. 统计每个系数的均值与标准差
            float[] features = new float[26]; // 13均值 + 13标准差

            for(int mfccIdx = 0; mfccIdx < 13; ++mfccIdx) {
                float mean = 0.0F;
                float sumSquares = 0.0F;

                // 累加值与平方和
                for(int frameIdx = 0; frameIdx < mfcc.length; ++frameIdx) {
                    float value = mfcc[frameIdx][mfccIdx];
                    mean += value;
                    sumSquares += value * value;
                }
                // mfcc.length is at least 1 here, because zero frames would already have thrown in
                // applyHammingWindow.
                mean /= (float)mfcc.length;
                // 方差 = 平方的均值 - 均值的平方
                float variance = sumSquares / (float)mfcc.length - mean * mean;

                features[mfccIdx] = mean;
                // The max guards against a tiny negative variance from float rounding, which would
                // make sqrt return NaN.
                features[mfccIdx + 13] = (float)Math.sqrt(Math.max(variance, 0.0F)); // 标准差
            }

            return features;
        } catch (Exception e) { // 异常处理
            return new float[26]; // 返回全零的特征向量
        }
    }

    public static float[][] applyHammingWindow(float[][] frames) {
        float[][] windowed = new float[frames.length][frames[0].length];
        for(int f = 0; f < frames.length; ++f) {
            for(int i = 0; i < frames[f].length; ++i) {
                // Hamming weight is 0.08 at both frame ends and about 1.0 in the middle; the
                // denominator uses length - 1, i.e. 511 for 512-sample frames.
                float window = (float)(0.54 - 0.46 * Math.cos((double)(2 * i) * Math.PI / (double)(frames[f].length - 1)));
                windowed[f][i] = frames[f][i] * window;
            }
        }
        return windowed;
    }

    public static float[][] computePowerSpectrum(float[][] frames) {
        // The fixed width 257 equals n / 2 + 1 for the 512-sample frames extractFeatures produces.
        float[][] spectrum = new float[frames.length][257];
        for(int f = 0; f < frames.length; ++f) {
            float[] frame = frames[f];
            int n = frame.length;
            // 离散傅里叶变换的幅值
            float[] real = new float[n / 2 + 1];
            for(int k = 0; k < real.length; ++k) {
                float sum = 0.0F;
                float sumImag = 0.0F;
                for(int x = 0; x < n; ++x) {
                    // Direct DFT summation, so each frame costs 257 × 512 multiply-adds.
                    double angle = (float)(-2.0 * Math.PI * k * x / n);
                    sum = (float)(Math.cos(angle) * frame[x] + sum);
                    sumImag = (float)(Math.sin(angle) * frame[x] + sumImag);
                }
                real[k] = (float)Math.sqrt((double)(sum * sum + sumImag * sumImag));
            }
            // 功率谱为幅值的平方
            for(int i = 0; i < spectrum[f].length; ++i) {
                spectrum[f][i] = real[i] * real[i];
            }
        }
        return spectrum;
    }

    public static float[][] applyMelFilterbank(float[][] powerSpectrum, int sampleRate) {
        int numFilters = 26;
        int fftSize = 512;

        float[][] melSpectrum = new float[powerSpectrum.length][numFilters];

        float lowFreq = 0.0F;
        float highFreq = sampleRate / 2.0F; // 0Hz到采样率的一半
        // Maps hertz to mels; at 16000 Hz sampling, highFreq 8000 gives about 2840 mels, split
        // into 27 equal steps of about 105.
        float melLow = (float)(2595.0 * Math.log10(1.0 + lowFreq / 700.0)); // 将频率转换为梅尔频率
        float melHigh = (float)(2595.0 * Math.log10(1.0 + highFreq / 700.0));

        float[] melPoints = new float[numFilters + 2];
        for(int i = 0; i < melPoints.length; ++i) {
            melPoints[i] = melLow + (melHigh - melLow) * (float)i / (float)(numFilters + 1);
        }
        float[] freqPoints = new float[numFilters + 2];
        for(int i = 0; i < freqPoints.length; ++i) {
            freqPoints[i] = (float)(700.0 * (Math.pow(10.0, melPoints[i] / 2595.0) - 1.0));
        }
        int[] binPoints = new int[numFilters + 2];
        for(int i = 0; i < binPoints.length; ++i) {
            // Converts edge frequencies to spectrum bins; at 16000 Hz the top edge 8000 × 513 /
            // 16000 = 256.5 floors to 256, the last of the 257 bins.
            binPoints[i] = (int)Math.floor((double)(freqPoints[i] * (float)(fftSize + 1) / (float)sampleRate));
        }
        for(int frameIdx = 0; frameIdx < powerSpectrum.length; ++frameIdx) {
            for(int i = 0; i < numFilters; ++i) {
                float energy = 0.0F;
                // Filter i is a triangle from binPoints[i] up to its peak at binPoints[i + 1] and
                // back down before binPoints[i + 2].
                for(int k = binPoints[i]; k < binPoints[i + 2]; ++k) {
                    float weight = 0.0F;
                    if (k < powerSpectrum[frameIdx].length) {
                        if (k <= binPoints[i + 1]) {
                            // 上升部分
                            weight = (float)(k - binPoints[i]) / (float)(binPoints[i + 1] - binPoints[i]);
                        } else {
                            // 下降部分
                            weight = (float)(binPoints[i + 2] - k) / (float)(binPoints[i + 2] - binPoints[i + 1]);
                        }
                        energy += powerSpectrum[frameIdx][k] * weight; // 滤波器的能量为功率谱与权重的乘积之和
                    }
                }
                melSpectrum[frameIdx][i] = energy;
            }
        }
        return melSpectrum;
    }

    public static float[][] logTransform(float[][] melSpectrum) {
        float[][] logMelSpectrum = new float[melSpectrum.length][melSpectrum[0].length];
        for(int i = 0; i < melSpectrum.length; ++i) {
            for(int j = 0; j < melSpectrum[i].length; ++j) {
                // Flooring at 1e-10 keeps an empty band at ln(1e-10), about -23.03, instead of
                // negative infinity.
                logMelSpectrum[i][j] = (float)Math.log(Math.max(melSpectrum[i][j], 1.0E-10));
            }
        }
        return logMelSpectrum;
    }
}
