/*
 * Maps a user's shape and goal enum values to an integer code, and combines that code with a level
 * number into a second code.
 */
package app.metrics;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * 用户体型和目标计算工具类
 * 负责计算用户体型目标和等级
 */
public class ShapeGoalCalculator {

    /**
     * True only for the strong shape paired with the frequent-exercise power goal, the same pair
     * for which getShapeGoalCode returns 10.
     */
    public static boolean isStrongOftenExercise(UserShape shape, UserGoal goal) {
        return shape == UserShape.SHAPE_STRONG && goal == UserGoal.POWER_OFTEN_EXERCISE;
    }
    
    /**
     * 获取用户体型目标代码
     */
    public static int getShapeGoalCode(UserShape shape, UserGoal goal) {
        // Pairs not listed below, such as the slim shape with a power goal, fall through to -1.
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) {
            return 0;
        }
        
        if (shape == UserShape.SHAPE_SLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        } else if (shape == UserShape.SHAPE_NORMAL) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        } else if (shape == UserShape.SHAPE_STRONG) {
            if (goal == UserGoal.POWER_OFTEN_EXERCISE) {
                return 10;
            } else if (goal == UserGoal.POWER_LITTLE_EXERCISE || goal == UserGoal.POWER_OFTEN_RUN) {
                return 4;
            }
        } else if (shape == UserShape.SHAPE_PLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        }
        
        return -1;
    }
    
    /**
     * 获取用户等级代码
     */
    public static int getLevelCode(int shapeGoalCode, int level) {
        // Any code other than 0, including -1, uses a base of 10. Levels 1 to 6 add a reordered
        // offset, so code 2 with level 3 gives 11. Any other level is returned unchanged with no
        // base, so 7 stays 7.
        int baseValue = shapeGoalCode == 0 ? 0 : 10;
        
        switch (level) {
            case 1:
                return baseValue + 6;
            case 2:
                return baseValue + 3;
            case 3:
                return baseValue + 1;
            case 4:
                return baseValue + 2;
            case 5:
                return baseValue + 4;
            case 6:
                return baseValue + 5;
            default:
                return level;
        }
    }
}
